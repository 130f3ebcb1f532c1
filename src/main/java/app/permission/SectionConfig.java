package app.permission;

import androidx.annotation.LayoutRes;

/**
 * 섹션 뷰들을 생성하는 레이아웃 ID를 저장하기 위한 클래스
 * To create an instance of this class use {@link Builder}.
 */

public class SectionConfig {
    /**
     * Section`s header res id.
     */
    
    @LayoutRes
    public final Integer headerResourceId;
    /**
     * Section`s footer res id.
     */
    
    @LayoutRes
    public final Integer footerResourceId;
    /**
     * Section`s item res id.
     */
    
    @LayoutRes
    public final int itemResourceId;
    /**
     * Section`s loading res id.
     */
    
    @LayoutRes
    public final Integer loadingResourceId;
    /**
     * Section`s fail res id.
     */
    
    @LayoutRes
    public final Integer failedResourceId;
    /**
     * Section`s empty res id.
     */
    
    @LayoutRes
    public final Integer emptyResourceId;

    /**
     * Copies every value at build time, so later setter calls on the builder don't change this
     * config. One builder can produce several configs.
     */
    public SectionConfig(final Builder builder) {
        this.headerResourceId = builder.headerResourceId;
        this.footerResourceId = builder.footerResourceId;
        this.itemResourceId = builder.itemResourceId;
        this.loadingResourceId = builder.loadingResourceId;
        this.failedResourceId = builder.failedResourceId;
        this.emptyResourceId = builder.emptyResourceId;
    }

    /**
     * Builder to create an instance of this class.
     */
    public static class Builder {
        /**
         * Required and primitive, so every section has an item layout. The other IDs are Integer
         * and stay null until their setter is called.
         */
        public final int itemResourceId;

        @LayoutRes
        public Integer headerResourceId;

        @LayoutRes
        public Integer footerResourceId;

        @LayoutRes
        public Integer loadingResourceId;

        @LayoutRes
        public Integer failedResourceId;

        @LayoutRes
        public Integer emptyResourceId;

        /**
         * This class Builder constructor.
         * @param itemResId 아이템(content) 레이아웃 ID.
         */
        public Builder(@LayoutRes final int itemResId) {
            itemResourceId = itemResId;
        }

        /**
         * Header 레이아웃 ID 세팅.
         *
         * @param headerResId holder res id.
         * @return builder.
         */
        @SuppressWarnings("unused")
        public Builder headerResourceId(@LayoutRes final int headerResId) {
            // Calling a setter again overwrites the earlier value. Each setter returns this so
            // calls can be chained.
            headerResourceId = headerResId;

            return this;
        }

        /**
         * Footer 레이아웃 ID 세팅.
         *
         * @param footerResId holder res id.
         * @return builder.
         */
        @SuppressWarnings("unused")
        public Builder footerResourceId(@LayoutRes final int footerResId) {
            footerResourceId = footerResId;

            return this;
        }

        /**
         * 로딩 레이아웃 ID 세팅.
         *
         * @param loadingResId holder res id.
         * @return builder.
         */
        @SuppressWarnings("unused")
        public Builder loadingResourceId(@LayoutRes final int loadingResId) {
            loadingResourceId = loadingResId;

            return this;
        }

        /**
         * 로딩 실패 레이아웃 ID 세팅.
         *
         * @param failedResId holder res id.
         * @return builder.
         */
        @SuppressWarnings("unused")
        public Builder failedResourceId(@LayoutRes final int failedResId) {
            failedResourceId = failedResId;

            return this;
        }

        /**
         * 비어있는 상태의 레이아웃 ID 세팅.
         *
         * @param emptyResId holder res id.
         * @return builder.
         */
        @SuppressWarnings("unused")
        public Builder emptyResourceId(@LayoutRes final int emptyResId) {
            emptyResourceId = emptyResId;

            return this;
        }

        /**
         * Builds the object.
         *
         * @return 섹션 설정(SectionConfig).
         */
        public SectionConfig build() {
            // Each call returns a new config built from the builder's current values.
            return new SectionConfig(this);
        }
    }
}

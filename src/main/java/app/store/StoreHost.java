package app.store;

import android.content.Context;

import app.store.db.PurchaseStore;

/**
 * 상점 utility 를 실행하기 위해 필요한 요소들을 구현하는 interface 입니다.
 *
 */

public interface StoreHost {
    /**
     * @return - Purchase DB 클래스를 생성합니다.
     */
    public PurchaseStore createDB(Context context);

    /**
     * 상점 activity 클래스를 돌려주는 메소드
     */
    public Class<?> getStoreActivityClass(Context context);

    /**
     * @return 이 빌드에 설정된 구매를 처리하는 방식의 타입.
     */
    public PurchaseManager.StoreType getPublishingStore();

    /**
     * 애플리케이션 시작 시 초기화를 수행합니다.
     */
    public void onInitializeFromApplicationStart(Context context);
}

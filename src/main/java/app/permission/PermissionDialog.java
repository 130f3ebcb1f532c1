/*
 * Shows a full-screen translucent dialog that lists the app's permissions as images in a sectioned
 * RecyclerView and sizes the list to fit its content. onCreate inflates the layout, attaches the
 * caller's listener to the confirm button and reads both lists from the PermissionManager
 * singleton. It adds a section for each non-empty list, an option-description row after the
 * optional section, and a notice row last. resizePermissionView then sums fixed dp sizes for the
 * same sections, caps the sum at 90% of the screen height and applies it to the main layout. The
 * manager's lists must be filled before onCreate, because their size() is read here.
 */
package app.permission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class PermissionDialog extends Dialog {
    /**
     * resizePermissionView replaces this view's layout params with the computed height.
     */
    public RelativeLayout mainLayout;
    public SectionAdapter adapter;
    public RecyclerView recyclerView;
    public ImageButton confirmButton;
    /**
     * These fields hold the manager's own list objects, set in onCreate; getPermissionViewHeight
     * reads them, so they must be assigned before it runs.
     */
    public List<String> requestedPermissions;
    public List<String> optionalPermissions;
    /**
     * This is also the dialog's context, and it supplies the system services, resources and
     * package name used for every lookup below.
     */
    public Activity activity;
    public View.OnClickListener clickListener;
    /**
     * getHeightScale picks one of these two by display rotation.
     */
    public final static float PORTRAIT_HEIGHT_RATIO    = 0.65f;
    public final static float LANDSCAPE_HEIGHT_RATIO   = 0.60f;
    /**
     * These dp sizes are summed by getPermissionViewHeight to estimate the list height, and each
     * is converted to pixels for the current density first.
     */
    public final static float TOP_PADDING_DP           = 68.0f;
    public final static float SECTION_HEADER_DP        = 32.0f;
    public final static float ITEM_HEIGHT_DP           = 46.0f;
    public final static float NOTICE_HEIGHT_DP         = 97.0f;
    public final static float BOTTOM_PADDING_DP        = 70.0f;

    /**
     * The listener is only stored here; onCreate attaches it to the confirm button, so the caller
     * decides what confirming does.
     */
    public PermissionDialog(Activity activity, View.OnClickListener clickListener) {
        // 배경없는 full screen: Theme_Translucent_NoTitleBar_Fullscreen
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.activity = activity;
        this.clickListener = clickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must be set before any findViewById call below, or those lookups find
        // nothing.
        setContentView(ResourceIds.LayoutIds.sspermission_dialog);

        mainLayout = findViewById(ResourceIds.ViewIds.permisison_main);

        confirmButton = findViewById(ResourceIds.ViewIds.confirm);
        confirmButton.setOnClickListener(clickListener);

        adapter = new SectionAdapter();

        // sections setup
        requestedPermissions = PermissionManager.inst().getRequestedPermissions();
        optionalPermissions = PermissionManager.inst().getOptionalPermissions();

        // An empty list adds no section, and getPermissionViewHeight skips the same list, so the
        // estimate and the shown rows agree on which sections exist.
        if (requestedPermissions.size() > 0) {
            adapter.addSection(new PermissionSection(ResourceIds.TitleIds.sspermission_required_title, requestedPermissions));
        }

        if (optionalPermissions.size() > 0) {
            adapter.addSection(new PermissionSection(ResourceIds.TitleIds.sspermission_optional_title, optionalPermissions));
            // The description row exists only together with the optional section.
            adapter.addSection(new OptionDescSection());
        }

        // The notice is added unconditionally, so it is always the last row.
        adapter.addSection(new NoticeSection());

        // dialog recycler view
        recyclerView = findViewById(ResourceIds.ViewIds.recyclerview);

        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // This runs after both lists are assigned above, because the height is derived from them.
        resizePermissionView();

    }

    /**
     * Returns the default display's width in pixels, using getSize on API 13 and later and the
     * older getWidth/getHeight before that.
     */
    public float getScreenWidth(){
        WindowManager wmanager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wmanager.getDefaultDisplay();
        Point sizePoint = new Point();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(sizePoint);
        } else {
            sizePoint.x = display.getWidth();
            sizePoint.y = display.getHeight();
        }

        return sizePoint.x;
    }
    public float getScreenHeight(){
        WindowManager wmanager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wmanager.getDefaultDisplay();
        Point sizePoint = new Point();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(sizePoint);
        } else {
            sizePoint.x = display.getWidth();
            sizePoint.y = display.getHeight();
        }

        return sizePoint.y;
    }

    public void initScreenSize(){
        int screenWidth, screenHeight;
        WindowManager wmanager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wmanager.getDefaultDisplay();
        Point sizePoint = new Point();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(sizePoint);
        } else {
            sizePoint.x = display.getWidth();
            sizePoint.y = display.getHeight();
        }

        screenWidth = sizePoint.x;
        screenHeight = sizePoint.y;
    }

    /**
     * This is 80% of the screen width, e.g. 1080 px gives 864 px.
     */
    public float getPermissionViewWidth(){
        return getScreenWidth() * 0.8f;
    }

    /**
     * Rotation 0 or 180 gives 0.65 and rotation 90 or 270 gives 0.60; any other value keeps the
     * landscape default.
     */
    public float getHeightScale(){
        WindowManager manager = ((WindowManager) activity.getSystemService(
                Activity.WINDOW_SERVICE));

        // Rotation is measured from the device's natural orientation, so rotation 0 means portrait
        // only on devices that are naturally portrait.
        int rotation = manager.getDefaultDisplay().getOrientation();
        float height_scale = LANDSCAPE_HEIGHT_RATIO;

        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                height_scale = PORTRAIT_HEIGHT_RATIO;
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                height_scale = LANDSCAPE_HEIGHT_RATIO;
                break;
        }

        return height_scale;
    }
    /**
     * The result is dp times the display density, e.g. 46 dp at density 2.0 gives 92 px.
     */
    public float getDpToPixel(float dp){
        float pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
        return pixel;
    }


    /**
     * Estimated list height in px: the content height capped at 90% of the screen height, minus
     * the top and bottom padding. Example at density 1.0 with 2 required and 1 optional:
     * 68+70+32+2*46+32+46+46+97 = 483. On a 1000 px screen the cap is 900, so the result is 483-138 =
     * 345. On a 400 px screen the cap of 360 applies instead, giving 222.
     */
    public float getPermissionViewHeight(){
        getScreenHeight();
        // The cap is 90% of the screen height in pixels, compared against the padded content sum
        // below.
        float scale_height = getScreenHeight() * 0.9f;

        // The paddings are included so the comparison with the cap covers the whole dialog, and
        // they are removed again from either result below.
        float max_height = getDpToPixel(TOP_PADDING_DP);
        max_height += getDpToPixel(BOTTOM_PADDING_DP); // bottom margin 70

        if (requestedPermissions.size() > 0) {
            max_height += getDpToPixel(SECTION_HEADER_DP); // header : 32
            max_height += getDpToPixel(ITEM_HEIGHT_DP) * requestedPermissions.size(); // each item 46
        }

        if (optionalPermissions.size() > 0) {
            max_height += getDpToPixel(SECTION_HEADER_DP); // header : 32
            max_height += getDpToPixel(ITEM_HEIGHT_DP) * optionalPermissions.size(); // each item 46
            // The option description counts as one row of item height.
            max_height += getDpToPixel(ITEM_HEIGHT_DP); // option description: 46
        }
        max_height += getDpToPixel(NOTICE_HEIGHT_DP); // notice, always shown: 97

        float result_height;

        // The smaller of the content sum and the cap wins, so a short list is not stretched and a
        // long one scrolls inside the capped height.
        if(max_height > scale_height) {
            result_height = scale_height;
            result_height -= getDpToPixel(TOP_PADDING_DP);
            result_height -= getDpToPixel(BOTTOM_PADDING_DP);
        }else{
            result_height = max_height;
            result_height -= getDpToPixel(TOP_PADDING_DP);
            result_height -= getDpToPixel(BOTTOM_PADDING_DP);
        }

        return result_height;
    }

    /**
     * The float height in pixels is truncated to an int, e.g. 345.9 becomes 345, and set with
     * MATCH_PARENT width on the main layout.
     */
    public void resizePermissionView(){

        // height 설정을 위해 결정한 높이 값.
        int heightFinalDp = (int)getPermissionViewHeight();
        // permission 창 높이를 계산한 height로 설정함.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, heightFinalDp);

        mainLayout.setLayoutParams(params);
    }

    /**
     * Holds the header image that PermissionSection.onBindHeaderViewHolder fills with the
     * section's title resource.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder {
        public final ImageView titleImage;

        public TitleViewHolder(View view) {
            super(view);
            titleImage = view.findViewById(ResourceIds.ViewIds.ivTitle);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public final View itemLayout;
        public final ImageView itemImage;

        public ItemViewHolder(View view) {
            super(view);
            itemLayout = view;
            itemImage = view.findViewById(ResourceIds.ViewIds.imgItem);
        }
    }

    /**
     * Shows a header image and one image row for each permission that has a matching string
     * resource.
     */
    public class PermissionSection extends Section {
        public int titleResId;
        public List<String> imageNames;

        public PermissionSection(int titleResId, List<String> permissions) {
            super(new SectionConfig.Builder(ResourceIds.LayoutIds.sspermission_item)
                    .headerResourceId(ResourceIds.LayoutIds.sspermission_header).build()
            );

            this.titleResId = titleResId;

            imageNames = new ArrayList<>();
            int resourceId;
            // For each permission, a string resource named permission + "_IMAGE" is looked up; its
            // value is kept as a drawable name to resolve when the row is bound.
            for (String permission : permissions) {
                resourceId = activity.getResources().getIdentifier(
                        permission + "_IMAGE",
                        "string", activity.getPackageName());
                // getIdentifier returns 0 when no such resource exists, so that permission gets no
                // row; duplicate permissions give duplicate rows.
                if (resourceId != 0) {
                    imageNames.add(activity.getString(resourceId));
                }
            }
        }

        @Override
        public int getContentItemsTotal() {
            // The row count is the number of resolved image names, which can be fewer than the
            // permissions passed in.
            return imageNames.size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new TitleViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final TitleViewHolder headerHolder = (TitleViewHolder) holder;
            headerHolder.titleImage.setImageResource(titleResId);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            String name = imageNames.get(position);
            // The stored name is resolved as a drawable in the app's own package each time a row
            // is bound.
            int resourceId = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
            itemHolder.itemImage.setImageResource(resourceId);
        }
    }

    public class NoticeViewHolder extends RecyclerView.ViewHolder {
        public final ImageView noticeIcon;

        public NoticeViewHolder(View view) {
            super(view);
            noticeIcon = view.findViewById(ResourceIds.ViewIds.ivNotice);
        }
    }

    /**
     * A single fixed row with no header, inflated from the notice layout.
     */
    public class NoticeSection extends Section {
        public NoticeSection() {
            super(new SectionConfig.Builder(ResourceIds.LayoutIds.sspermission_notice).build());
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new NoticeViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The row has no data, so binding only casts the holder.
            final NoticeViewHolder noticeHolder = (NoticeViewHolder) holder;
        }
    }

    public class OptionDescViewHolder extends RecyclerView.ViewHolder {
        public final ImageView descIcon;

        public OptionDescViewHolder(View view) {
            super(view);
            descIcon = view.findViewById(ResourceIds.ViewIds.ivOptionDesc);
        }
    }

    /**
     * A single fixed row shown after the optional permissions, inflated from the
     * option-description layout.
     */
    public class OptionDescSection extends Section {
        public OptionDescSection() {
            super(new SectionConfig.Builder(ResourceIds.LayoutIds.sspermission_option_description).build());
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            // This row also uses NoticeViewHolder, and its bind step changes nothing after
            // inflation.
            return new NoticeViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final NoticeViewHolder noticeHolder = (NoticeViewHolder) holder;
        }
    }

}

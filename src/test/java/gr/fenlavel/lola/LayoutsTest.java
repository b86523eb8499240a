package gr.fenlavel.lola;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import com.facebook.drawee.backends.pipeline.Fresco;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * The code's findViewById casts, "layouts: ids;": a capitalised word is the class that the code casts the ids
     * after it to (View before any), "." the root.
     */
    static final String LOOKUPS = """
        custom_popup_delete custom_popup_forgot custom_popup_invite custom_popup_window custom_upgrade_window
            custom_upload_window: Button possitive_button negative_button RelativeLayout main_popup_layout;
        custom_popup_delete custom_popup_forgot custom_popup_password custom_popup_window custom_upgrade_window
            custom_upload_window: TextView title_text;
        activity_conversation activity_main activity_my_profile activity_profileactivity activity_videocall:
            LinearLayout change_main_screen_ll Toolbar toolbar;
        activity_conversation: conversation_send conversation_photo conversation_flash conversation_location
            conversation_video EditText conversation_edittext ImageView conversation_voice conversation_full_image
            ListView conversation_listview RelativeLayout conversation_full_layout;
        activity_listed: ListView list;
        activity_login: CheckBox autologin_check EditText username_editxt et_username et_email ImageView iv_queen
            usericon lockicon footer_login RelativeLayout logBackground ShownEditText et_password password_editxt
            TextView forgot tv_signup login_btn signup_btn ViewSwitcher vs_loginform;
        activity_main: container fragmentsContainer FloatingActionButton fab ImageView header_map_iv ProgressBar
            loading_mainprogressbar TextView toolbar_text;
        activity_my_profile: Button save_changes discard_changes CirclePageIndicator indicator EditText
            aboutme_editext ImageView profile_mood_button profile_shape_button profile_birthday_button
            profile_height_button profile_more_button deleteimage_button setprofilepic_button addimage_button
            one_profile_image replaced_image LinearLayout profile_more_layout profile_more_limited
            aboutme_editext_layout movingLayout RelativeLayout moodlayout profile_full_layout for_dev SimpleDraweeView
            profile_full_image TextView mood_text my_height my_shape birthdate profile_aboutme_title
            profile_shape_title profile_height_title profile_birthday_title main_username_text delete_image_text
            set_profile_pic_text add_imge_text verifiedFem ViewPager profile_picture;
        activity_profileactivity: moodlayout Button report_bt CirclePageIndicator indicator CustomSwipeToRefresh
            swipe_container_profile ImageView one_profile_picture fav_icon verify_icon chat_icon online_iv drag_arrow
            drag_arrow2 profile_invite_image camera_prof_iv LinearLayout movingLayout l_location RelativeLayout
            profile_full_layout profile_full_aboutme_layout SimpleDraweeView profile_full_image TextView verify_title
            age_title shape_title height_title chat_me_title invite_title favorite_title main_username_text age_text
            shape_text height_text mood_text location_text km_text profile_full_aboutme main_aboutme video_calls
            lastseen_tv ViewPager profile_picture;
        activity_registration: linear_info linear_remove Button button_female button_male button_mood1 button_mood2
            button_mood3 button_mood4 FrameLayout frame ImageSwitcher addpic ImageView reglogo footer_reg circle1
            circle2 circle3 arrowleft arrowright LinearLayout dots infolayout movelay Spinner bodytype TextView
            greeting height info_text_gender next prev finish date_textview ViewFlipper register_flipper;
        activity_settings: ListView settings_listview settings_sec_listview;
        activity_upgrade: StickyListHeadersListView upgrade_listview;
        activity_videocall: CircleButton hangup mute camera FrameLayout video_fl LinearLayout waiting_accept_video_ll
            SimpleDraweeView my_image_view TextView video_waiting_tv WebView user_webview;
        conversation_list_row_send conversation_row_received: FrameLayout sound_layout reply_layout
            conversation_snap_layout map_item ImageView conversation_bubble_image conversation_check replyied_image
            accept_button reject_button conversation_arrow_image sneak_peak_open_image snap_image LinearLayout
            conversation_bubble_layout before_reply_layout invitation_layout location_layout
            conversation_message_state ProgressBar msg_progressbar progressBar ProgressWheel progress_wheel
            RelativeLayout conversation_bubble_main_layout SimpleDraweeView bubble_messages_pic TextView
            conversation_message_text msg_time conversation_sent inv_text timeofinv placeofinv purposeofiv;
        custom_actionbar: right_choice_actionbar ImageView right_button_actionbar TextView textheader;
        custom_popup_delete: TextView footer_text;
        custom_popup_forgot: EditText reason_editext TextView footer_text;
        custom_popup_invite: EditText inv_what_edt inv_where_edt TextView invitation_date invitation_hour;
        custom_popup_password: Button possitive_button negative_button EditText old_password_editext
            new_password_editext;
        custom_popup_window: Button third_button radiobutton1 radiobutton2 radiobutton3 radiobutton4 radiobutton5
            EditText reason_editext ImageView blur_back_imageview LinearLayout edittext_layout category_layout
            RelativeLayout popup_main_layout TextView footer_text;
        custom_search_result: CircleImageView user_found_profilepic ImageView user_found_mood user_favorite
            list_online_iv LinearLayout list_item whoviewed_date_row_ll search_location_ll TextView
            user_found_username user_found_location user_found_distance viewdate_tv;
        custom_upgrade_window: Button third_button TextView footer_text;
        custom_upload_window: ImageSwitcher addpic ImageView setup_rem_icon setup_add_more arrowleft arrowright
            LinearLayout linear_remove linear_addmore;
        drawer_row: ImageView row_icon refresh TextView row_title;
        expandable_header_item: ImageView expandable_header_image LinearLayout expandable_header_layout TextView
            header_description header_title in_app_left_textview in_app_expires_textview;
        expandable_item: TextView expandable_item_desrciption expandable_item_number expandable_item_price;
        fragment_grid: StaggeredGridView grid_view SwipeRefreshLayout swipe_layout_grid;
        fragment_main_activity_navigation_drawer: .;
        fragment_map: map EditText search_edittext FrameLayout map_view ImageView search_by_image searchbar_arrow
            find_my_loc LinearLayout search_main_layout userList_main_layout ListView list ProgressBar
            search_progressbar RelativeLayout map_layout TextView platanas_message;
        fragment_messages: ImageView page_image_title ListView fragment_listview SwipeRefreshLayout swipe_container
            TextView fragment_title;
        grid_tile: DynamicHeightImageView profike_image_view ImageView tile_arrow grid_online_iv RelativeLayout
            details_layout TextView tile_location tile_username tile_mood;
        height_custom: EditText height_ed1 height_ed2;
        imageadapter_row: ProgressBar progressbar_imagepager SimpleDraweeView imageAdapter_imageview ViewGroup .;
        map_info_window: mood_bubble CircleImageView bubble_profile_pic ImageView bubble_online_iv
            bubble_profile_shadow LinearLayout out_bubble TextView bubble_username bubble_mood_text;
        messages_list_row: CircleImageView bubble_messages_pic ImageView list_online_iv TextView messages_preview
            messages_username messages_time;
        nav_header: LinearLayout changemood_ll RelativeLayout navigationdrawer_settings_layout SimpleDraweeView
            navigationDrawer_profile_pic TextView nav_username drawer_location_text navigationDrawer_mood;
        settings_listview_row: SlideSwitch settings_switch TextView row_title;
        spinner_custom: TextView .;
        splash_layout: ImageView lola_logo fenlavel_logo footer;
        """;

    /** The packages that the code imports its views from, the outside ones first (support v4 has a CircleImageView). */
    static final String[] PACKAGES = {"gr.fenlavel.lola.Views", "gr.fenlavel.lola.Utils", "at.markushi.ui",
            "de.hdodenhof.circleimageview", "com.viewpagerindicator", "com.facebook.drawee.view", "com.etsy.android.grid",
            "com.etsy.android.grid.util", "com.pnikosis.materialishprogress", "se.emilsjolander.stickylistheaders",
            "android.support.design.widget", "android.support.v7.widget", "android.support.v4.widget",
            "android.support.v4.view", "android.widget", "android.view", "android.webkit"};

    static Class<?> viewClass(String name) throws ClassNotFoundException {
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + "." + name);
            } catch (ClassNotFoundException e) {
            }
        }
        throw new ClassNotFoundException(name);
    }

    @Test
    public void eachLayoutHasTheViewsItsClassesLookUpOfTheClassesTheyCastTo() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Fresco.initialize(host);
        LayoutInflater inflater = host.getLayoutInflater();
        List<String> wrong = new ArrayList<>();
        for (String entry : LOOKUPS.trim().split(";")) {
            String[] parts = entry.split(":");
            for (String layout : parts[0].trim().split("\\s+")) {
                View root = inflater.inflate(R.layout.class.getField(layout).getInt(null), null);
                Class<?> cast = View.class;
                for (String word : parts[1].trim().split("\\s+")) {
                    if (Character.isUpperCase(word.charAt(0))) {
                        cast = viewClass(word);
                        continue;
                    }
                    View v = word.equals(".") ? root : root.findViewById(R.id.class.getField(word).getInt(null));
                    if (!cast.isInstance(v)) {
                        wrong.add(layout + " " + word + ": " + (v == null ? "missing" : v.getClass().getName()));
                    }
                }
            }
        }
        assertEquals(new ArrayList<String>(), wrong);
    }
}

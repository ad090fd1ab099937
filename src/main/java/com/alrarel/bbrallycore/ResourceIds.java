/*
 * Maps view names to integer resource ids used to find views in the app's layouts. Fields are
 * listed by name, not by value. Most have constant initializers, while eleven are blank finals set
 * in the static block and read at run time rather than inlined by other classes.
 */
package com.alrarel.bbrallycore;

public final class ResourceIds {
    /**
     * MainLinearLayout (2131296268) sits just below text_box_id (2131296269) and ProgressBar01
     * (2131296270). ProgressBar02 takes 2131296271 in the static block, and ScrollView01 takes
     * 2131296272.
     */
    public static final int MainLinearLayout = 2131296268;
    public static final int ProgressBar01 = 2131296270;
    public static final int ScrollView01 = 2131296272;
    public static final int accept = 2131296325;
    public static final int achievement_icon = 2131296291;
    public static final int add = 2131296320;
    public static final int add_friend_username = 2131296319;
    public static final int benefits = 2131296305;
    /**
     * Each display setting label is followed by its spinner one id higher: camera_label 2131296265
     * pairs with camera_spinner 2131296266, and frame_rate, user_gravity, wireframe and layout
     * follow the same label-then-spinner rule.
     */
    public static final int camera_label = 2131296265;
    public static final int cancel = 2131296315;
    public static final int change_pass = 2131296374;
    public static final int close = 2131296333;
    public static final int coins = 2131296349;
    public static final int coins_icon = 2131296364;
    public static final int confirm = 2131296385;
    public static final int confirm_error = 2131296384;
    public static final int confirm_password = 2131296371;
    public static final int create = 2131296304;
    /**
     * The password-change views occupy 2131296368 through 2131296374 in this order:
     * set_password_box, current_password, new_password, confirm_password, set_pass, password_box,
     * change_pass.
     */
    public static final int current_password = 2131296369;
    /**
     * The edit fields follow the same label-first pattern, for example damp_label 2131296275 then
     * damp_edit 2131296276. mod, damp, len, grip_scale, torque_mod, gravity and out_jitter fill
     * 2131296273 through 2131296286 in pairs.
     */
    public static final int damp_edit = 2131296276;
    public static final int damp_label = 2131296275;
    public static final int date = 2131296383;
    public static final int default_settings = 2131296290;
    public static final int deny = 2131296326;
    public static final int desc = 2131296312;
    public static final int description = 2131296294;
    public static final int download = 2131296314;
    public static final int email = 2131296303;
    public static final int email_error = 2131296302;
    public static final int empty_list = 2131296316;
    public static final int extra = 2131296308;
    public static final int facebook_login = 2131296356;
    public static final int footer = 2131296318;
    public static final int frame_rate_label = 2131296256;
    public static final int friended_section = 2131296323;
    public static final int get_coins = 2131296377;
    public static final int google_login = 2131296358;
    public static final int gravity_edit = 2131296284;
    public static final int gravity_label = 2131296283;
    public static final int grip_scale_edit = 2131296280;
    public static final int grip_scale_label = 2131296279;
    public static final int guest = 2131296361;
    public static final int header = 2131296330;
    public static final int home = 2131296332;
    public static final int icon = 2131296307;
    public static final int image = 2131296311;
    public static final int layout_label = 2131296263;
    public static final int len_edit = 2131296278;
    public static final int len_label = 2131296277;
    public static final int list = 2131296317;
    public static final int load_settings = 2131296289;
    public static final int login = 2131296360;
    public static final int logo = 2131296331;
    public static final int logout = 2131296376;
    public static final int lost_password = 2131296359;
    public static final int mail = 2131296348;
    public static final int message = 2131296347;
    public static final int mod_edit = 2131296274;
    public static final int mod_label = 2131296273;
    public static final int more = 2131296352;
    public static final int name = 2131296296;
    public static final int new_password = 2131296370;
    public static final int notifications = 2131296375;
    public static final int num_items = 2131296379;
    public static final int offline_error = 2131296343;
    public static final int offline_error_underline = 2131296344;
    public static final int online_text = 2131296322;
    public static final int out_jitter_edit = 2131296286;
    public static final int out_jitter_label = 2131296285;
    public static final int password = 2131296301;
    public static final int password_box = 2131296373;
    public static final int password_error = 2131296300;
    public static final int paypal = 2131296328;
    public static final int pic = 2131296295;
    public static final int points = 2131296292;
    public static final int popup_bottom_half = 2131296313;
    public static final int popup_header = 2131296309;
    public static final int popup_top_half = 2131296310;
    public static final int price = 2131296378;
    public static final int profile_pic = 2131296321;
    public static final int progressbar = 2131296353;
    public static final int publisher = 2131296297;
    public static final int purchase = 2131296365;
    public static final int rank = 2131296350;
    public static final int recommended_app_holder = 2131296345;
    public static final int recommended_app_holder_underline = 2131296346;
    public static final int reply = 2131296380;
    public static final int save_settings = 2131296288;
    public static final int score = 2131296351;
    public static final int send = 2131296381;
    public static final int set_pass = 2131296372;
    public static final int set_password_box = 2131296368;
    /**
     * settings_ok, save_settings, load_settings and default_settings take 2131296287 through
     * 2131296290, directly after out_jitter_edit.
     */
    public static final int settings_ok = 2131296287;
    /**
     * The header ids form one block from sheader 2131296334 through sheader_btn2_dropdown
     * 2131296342: icon and title come first, then each button followed by its text and dropdown.
     */
    public static final int sheader = 2131296334;
    public static final int sheader_btn1 = 2131296337;
    public static final int sheader_btn1_dropdown = 2131296339;
    public static final int sheader_btn1_text = 2131296338;
    public static final int sheader_btn2 = 2131296340;
    public static final int sheader_btn2_dropdown = 2131296342;
    public static final int sheader_btn2_text = 2131296341;
    public static final int sheader_icon = 2131296335;
    public static final int sheader_title = 2131296336;
    public static final int speech_bubble = 2131296382;
    public static final int submit = 2131296362;
    public static final int success = 2131296363;
    public static final int swarm_login = 2131296354;
    public static final int tapjoy = 2131296327;
    public static final int terms = 2131296306;
    public static final int title = 2131296293;
    public static final int torque_mod_edit = 2131296282;
    public static final int torque_mod_label = 2131296281;
    public static final int triangle = 2131296355;
    public static final int twitter_login = 2131296357;
    public static final int unfriended_section = 2131296324;
    public static final int upgrade = 2131296367;
    public static final int upgrade_box = 2131296366;
    public static final int user_gravity_label = 2131296258;
    public static final int username = 2131296299;
    /**
     * Here each error view sits one id below its input: username_error 2131296298 comes before
     * username 2131296299. password and email repeat this at 2131296300 through 2131296303, and
     * confirm_error 2131296384 comes before confirm.
     */
    public static final int username_error = 2131296298;
    public static final int wallet = 2131296329;
    public static final int webview = 2131296386;
    public static final int wireframe_label = 2131296260;

    /**
     * Declared without a value, so each of these must be assigned exactly once in the static block
     * below, or the class does not compile.
     */
    public static final int ProgressBar02;

    public static final int bonus;
    public static final int bonus_settings_ok;

    public static final int camera_spinner;
    public static final int display;
    public static final int display_settings_ok;

    public static final int frame_rate_spinner;
    public static final int layout_spinner;
    public static final int text_box_id;
    public static final int user_gravity_spinner;
    public static final int wireframe_spinner;
    
	static {  
		ProgressBar02 = 2131296271;

		// bonus and display take 2131296388 and 2131296387, the two highest ids here, above
		// webview at 2131296386.
		bonus = 2131296388;
		// bonus_settings_ok 2131296262 and display_settings_ok 2131296267 each sit one above a
		// spinner: wireframe_spinner at 2131296261 and camera_spinner at 2131296266.
		bonus_settings_ok = 2131296262; 
		
		camera_spinner = 2131296266;		
		display = 2131296387;
		display_settings_ok = 2131296267;	
		
		frame_rate_spinner = 2131296257;
		layout_spinner = 2131296264;		
		text_box_id = 2131296269;
		user_gravity_spinner = 2131296259;
		wireframe_spinner = 2131296261;		
	}    
}

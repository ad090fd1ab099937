/*
 * Maps layout names to integer resource ids for the app's screens and list rows. Most ids are
 * constant initializers, and three are blank finals set in the static block. Together the ids form
 * one consecutive run from 0x7f030000 to 0x7f030023.
 */
package com.alrarel.bbrallycore;

public final class LayoutResources {
    /**
     * These three are blank finals, so Java requires the static block to assign each exactly once.
     * They are not constant expressions, so other classes read them at run time instead of
     * inlining them, and they cannot be used as switch case labels.
     */
    public static final int bonus_settings;
    public static final int display_settings;
    public static final int main;
    public static final int settings = 0x7f030003;
    public static final int swarm_achievement_row = 0x7f030004;
    public static final int swarm_app_row = 0x7f030005;
    public static final int swarm_create_account = 0x7f030006;
    public static final int swarm_dashboard_row = 0x7f030007;
    public static final int swarm_featured_app_popup = 0x7f030008;
    public static final int swarm_featured_app_row = 0x7f030009;
    public static final int swarm_friends = 0x7f03000a;
    public static final int swarm_friends_row = 0x7f03000b;
    public static final int swarm_get_coins = 0x7f03000c;
    public static final int swarm_header = 0x7f03000d;
    public static final int swarm_header_external = 0x7f03000e;
    public static final int swarm_inbox_row = 0x7f03000f;
    public static final int swarm_inventory = 0x7f030010;
    public static final int swarm_leaderboard_list = 0x7f030011;
    public static final int swarm_leaderboard_row = 0x7f030012;
    public static final int swarm_list = 0x7f030013;
    public static final int swarm_list_section_header = 0x7f030014;
    public static final int swarm_load_more = 0x7f030015;
    public static final int swarm_loading_popup = 0x7f030016;
    public static final int swarm_login = 0x7f030017;
    public static final int swarm_lost_password = 0x7f030018;
    public static final int swarm_purchase_popup = 0x7f030019;
    public static final int swarm_settings = 0x7f03001a;
    public static final int swarm_store = 0x7f03001b;
    public static final int swarm_store_category = 0x7f03001c;
    public static final int swarm_store_category_row = 0x7f03001d;
    public static final int swarm_store_row = 0x7f03001e;
    public static final int swarm_thread = 0x7f03001f;
    public static final int swarm_thread_row_other = 0x7f030020;
    public static final int swarm_thread_row_self = 0x7f030021;
    public static final int swarm_upgrade_guest = 0x7f030022;
    public static final int swarm_webview = 0x7f030023;

	static {      
		// In hex these are 0x7f030000, 0x7f030001 and 0x7f030002, which fill the gap just below
		// settings at 0x7f030003.
		bonus_settings = 2130903040; 
		display_settings = 2130903041;
		main = 2130903042; 
	}	
	
}

/*
 * Holds the in-game menu's resource id, which is assigned once when the class initializes.
 */
package com.alrarel.bbrallycore;

public final class MenuResources {
    public static final int in_game_menu;
    
	static {  
		in_game_menu = 2131230720;
	}
    
}

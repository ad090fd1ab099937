/*
 * Groups integer identifiers as public static constants in a final class that has no other
 * members.
 */
package com.alrarel.bbrallycore;

public final class ArrayIds {
	public static final int	cameras_array	= 2131165188;

	public static final int	frame_rates_array	= 2131165184;

	public static final int	gravities_array	= 2131165185;

	public static final int	layouts_array	= 2131165187;

	public static final int	on_off_array	= 2131165186;
}

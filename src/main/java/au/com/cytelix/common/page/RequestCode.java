/*
 * Holds the integer request codes that tag startActivityForResult calls so each returning result
 * can be matched to its request; SearchView passes offer_tag when it opens tag selection for a
 * group.
 */
package au.com.cytelix.common.page;

public class RequestCode {

	/**
	 * All codes are distinct and cover 102 through 125 without gaps, but they are not declared in
	 * numeric order (offer_detail is 105), so check the whole list before choosing a new value.
	 */
	public static final int offer_scan = 103;
	public static final int offer_view = 104;
	public static final int offer_stamp = 106;
	public static final int offer_redeem = 107;
	public static final int offer_detail = 105;
	public static final int offer_reward = 108;

	public static final int offer_select = 109;
	public static final int offer_tag = 110;

	public static final int sync = 102;
	public static final int member_card_add = 111;
	public static final int member_card_scan = 112;
	public static final int member_card_edit = 113;
	public static final int member_card_name = 114;
	public static final int member_card_number = 115;

	public static final int keyboard_view = 116;
	public static final int select_region = 117;
	public static final int car_registion = 118;
	public static final int message_detail = 119;

	public static final int settings = 120;
	public static final int messages = 121;
	public static final int map = 122;
	public static final int send_friend = 123;
	public static final int select_contacts = 124;

	public static final int wine_confirm = 125;
}

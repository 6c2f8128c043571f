package com.google.firebase.firebase_common;

public final class R {
	private R() {} 


	public static final class attr {
		public static final int fontProviderPackage= 2130968818;
		public static final int fontProviderCerts= 2130968815;
		public static final int fontProviderAuthority= 2130968814;
		public static final int fontProviderFetchTimeout= 2130968817;
		public static final int fontStyle= 2130968820;
		public static final int fontWeight= 2130968822;
		public static final int fontProviderFetchStrategy= 2130968816;
		public static final int fontProviderQuery= 2130968819;
		public static final int font= 2130968812;

		private attr() {} 
	}


	public static final class bool {
		public static final int abc_action_bar_embed_tabs= 2131034112;

		private bool() {} 
	}


	public static final class color {
		public static final int primary_text_default_material_dark= 2131099807;
		public static final int notification_icon_bg_color= 2131099799;
		public static final int ripple_material_light= 2131099816;
		public static final int secondary_text_default_material_light= 2131099818;
		public static final int secondary_text_default_material_dark= 2131099817;
		public static final int notification_material_background_media_default_color= 2131099800;
		public static final int notification_action_color_filter= 2131099798;

		private color() {} 
	}


	public static final class dimen {
		public static final int notification_content_margin_start= 2131165462;
		public static final int notification_action_text_size= 2131165460;
		public static final int notification_large_icon_width= 2131165464;
		public static final int notification_right_icon_size= 2131165467;
		public static final int notification_big_circle_margin= 2131165461;
		public static final int notification_large_icon_height= 2131165463;
		public static final int compat_button_padding_vertical_material= 2131165288;
		public static final int compat_button_padding_horizontal_material= 2131165287;
		public static final int compat_control_corner_material= 2131165289;
		public static final int notification_action_icon_size= 2131165459;
		public static final int notification_subtext_size= 2131165471;
		public static final int notification_small_icon_background_padding= 2131165469;
		public static final int compat_button_inset_vertical_material= 2131165286;
		public static final int notification_top_pad= 2131165472;
		public static final int compat_button_inset_horizontal_material= 2131165285;
		public static final int notification_right_side_padding_top= 2131165468;
		public static final int notification_media_narrow_margin= 2131165466;
		public static final int notification_main_column_padding_top= 2131165465;
		public static final int notification_small_icon_size_as_large= 2131165470;
		public static final int notification_top_pad_large_text= 2131165473;

		private dimen() {} 
	}


	public static final class drawable {
		public static final int notification_bg_normal_pressed= 2131231061;
		public static final int notification_template_icon_low_bg= 2131231064;
		public static final int notification_bg_normal= 2131231060;
		public static final int notification_bg= 2131231056;
		public static final int notification_bg_low= 2131231057;
		public static final int notification_template_icon_bg= 2131231063;
		public static final int notification_tile_bg= 2131231065;
		public static final int notify_panel_notification_icon_bg= 2131231066;
		public static final int notification_action_background= 2131231055;
		public static final int notification_icon_background= 2131231062;
		public static final int notification_bg_low_pressed= 2131231059;
		public static final int notification_bg_low_normal= 2131231058;

		private drawable() {} 
	}


	public static final class id {
		public static final int right_icon= 2131296597;
		public static final int text= 2131296699;
		public static final int end_padder= 2131296405;
		public static final int status_bar_latest_event_content= 2131296680;
		public static final int chronometer= 2131296370;
		public static final int notification_background= 2131296522;
		public static final int notification_main_column= 2131296524;
		public static final int action_divider= 2131296283;
		public static final int icon_group= 2131296460;
		public static final int action0= 2131296267;
		public static final int notification_main_column_container= 2131296525;
		public static final int normal= 2131296517;
		public static final int action_container= 2131296281;
		public static final int action_text= 2131296290;
		public static final int line1= 2131296481;
		public static final int actions= 2131296294;
		public static final int time= 2131296712;
		public static final int forever= 2131296442;
		public static final int async= 2131296304;
		public static final int blocking= 2131296325;
		public static final int title= 2131296715;
		public static final int italic= 2131296468;
		public static final int info= 2131296467;
		public static final int media_actions= 2131296496;
		public static final int cancel_action= 2131296349;
		public static final int line3= 2131296482;
		public static final int right_side= 2131296598;
		public static final int icon= 2131296459;
		public static final int action_image= 2131296284;
		public static final int text2= 2131296700;

		private id() {} 
	}


	public static final class integer {
		public static final int google_play_services_version= 2131361805;
		public static final int cancel_button_image_alpha= 2131361801;
		public static final int status_bar_notification_info_maxnum= 2131361824;

		private integer() {} 
	}


	public static final class layout {
		public static final int notification_template_icon_group= 2131492993;
		public static final int notification_action_tombstone= 2131492984;
		public static final int notification_template_part_time= 2131492998;
		public static final int notification_template_lines_media= 2131492994;
		public static final int notification_template_big_media_narrow_custom= 2131492991;
		public static final int notification_template_big_media_custom= 2131492989;
		public static final int notification_template_custom_big= 2131492992;
		public static final int notification_template_media_custom= 2131492996;
		public static final int notification_template_part_chronometer= 2131492997;
		public static final int notification_template_big_media= 2131492988;
		public static final int notification_action= 2131492983;
		public static final int notification_media_action= 2131492986;
		public static final int notification_template_big_media_narrow= 2131492990;
		public static final int notification_media_cancel_action= 2131492987;
		public static final int notification_template_media= 2131492995;

		private layout() {} 
	}


	public static final class string {
		public static final int status_bar_notification_info_overflow= 2131755254;
		public static final int common_google_play_services_unknown_issue= 2131755098;

		private string() {} 
	}


	public static final class style {
		public static final int TextAppearance_Compat_Notification_Info_Media= 2131820848;
		public static final int TextAppearance_Compat_Notification_Title= 2131820854;
		public static final int TextAppearance_Compat_Notification_Info= 2131820847;
		public static final int TextAppearance_Compat_Notification_Line2_Media= 2131820850;
		public static final int TextAppearance_Compat_Notification_Media= 2131820851;
		public static final int Widget_Compat_NotificationActionContainer= 2131821021;
		public static final int TextAppearance_Compat_Notification_Line2= 2131820849;
		public static final int TextAppearance_Compat_Notification_Time_Media= 2131820853;
		public static final int TextAppearance_Compat_Notification_Title_Media= 2131820855;
		public static final int Widget_Compat_NotificationActionText= 2131821022;
		public static final int TextAppearance_Compat_Notification= 2131820846;
		public static final int TextAppearance_Compat_Notification_Time= 2131820852;

		private style() {} 
	}


	public static final class styleable {
		public static final int[] FontFamilyFont= { 16844082, 16844083, 16844095, 16844143, 16844144, 2130968812, 2130968820, 2130968821, 2130968822, 2130969162 };
		public static final int FontFamilyFont_ttcIndex= 9;
		public static final int FontFamilyFont_font= 5;
		public static final int FontFamilyFont_fontStyle= 6;
		public static final int FontFamilyFont_fontWeight= 8;
		public static final int FontFamilyFont_android_fontWeight= 1;
		public static final int FontFamilyFont_android_font= 0;
		public static final int FontFamilyFont_android_fontVariationSettings= 4;
		public static final int FontFamilyFont_android_fontStyle= 2;
		public static final int FontFamilyFont_android_ttcIndex= 3;
		public static final int FontFamilyFont_fontVariationSettings= 7;
		public static final int[] FontFamily= { 2130968814, 2130968815, 2130968816, 2130968817, 2130968818, 2130968819 };
		public static final int FontFamily_fontProviderFetchStrategy= 2;
		public static final int FontFamily_fontProviderFetchTimeout= 3;
		public static final int FontFamily_fontProviderQuery= 5;
		public static final int FontFamily_fontProviderPackage= 4;
		public static final int FontFamily_fontProviderCerts= 1;
		public static final int FontFamily_fontProviderAuthority= 0;

		private styleable() {} 
	}
}

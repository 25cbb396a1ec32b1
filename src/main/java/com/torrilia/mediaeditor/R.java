package com.torrilia.mediaeditor;

public final class R {
	private R() { }

	public static final class color {
		public static final int black=2131034145;
			
		public static final int purple_200=2131034747;
			
		public static final int purple_500=2131034748;
			
		public static final int purple_700=2131034749;
			
		public static final int teal_200=2131034762;
			
		public static final int teal_700=2131034763;
			
		public static final int white=2131034766;
		
		private color() { }
	
	}

	public static final class dimen {
		public static final int fab_margin=2131099792;
		
		private dimen() { }
	
	}

	public static final class drawable {
		public static final int convert=2131165333;
		public static final int cutter=2131165334;
		public static final int dark_image=2131165335;
		public static final int flip=2131165341;
		public static final int gif=2131165342;
		public static final int grab=2131165345;
		public static final int headphone=2131165346;
		public static final int horizontalflip=2131165347;
		public static final int ic_launcher_background=2131165352;
		public static final int ic_launcher_foreground=2131165353;
		public static final int multimedia=2131165420;
		public static final int resize=2131165434;
		public static final int rotateleft=2131165435;
		public static final int rotateright=2131165436;
		public static final int verticalflip=2131165443;
		public static final int videoaudio=2131165444;
		
		private drawable() { }
	
	}

	public static final class id {
		public static final int Continue=2131230724;
		public static final int FirstFragment=2131230726;
		public static final int SecondFragment=2131230734;
		public static final int action_FirstFragment_to_SecondFragment=2131230774;
		public static final int action_SecondFragment_to_FirstFragment=2131230775;
		public static final int action_settings=2131230792;
		public static final int adView1=2131230796;
		public static final int add=2131230797;
		public static final int addView=2131230798;
		public static final int audio=2131230814;
		public static final int button_first=2131230831;
		public static final int button_second=2131230832;
		public static final int choose=2131230847;
		public static final int convert=2131230864;
		public static final int convertT=2131230865;
		public static final int cutter=2131230874;
		public static final int cutterT=2131230875;
		public static final int export=2131230920;
		public static final int flip=2131230932;
		public static final int flipT=2131230933;
		public static final int fps=2131230936;
		public static final int gif=2131230942;
		public static final int gifT=2131230943;
		public static final int grab=2131230945;
		public static final int grabT=2131230946;
		public static final int headphone=2131230953;
		public static final int headphoneT=2131230954;
		public static final int height=2131230955;
		public static final int horizontal=2131230960;
		public static final int image=2131230968;
		public static final int imageView=2131230969;
		public static final int left=2131230982;
		public static final int multimedia=2131231052;
		public static final int multimediaT=2131231053;
		public static final int nav_graph=2131231056;
		public static final int nav_host_fragment_content_main=2131231058;
		public static final int rangeSeekBar=2131231101;
		public static final int remove=2131231104;
		public static final int removeView=2131231105;
		public static final int resize=2131231106;
		public static final int resizeT=2131231107;
		public static final int right=2131231109;
		public static final int save=2131231116;
		public static final int seekStep=2131231151;
		public static final int ss=2131231183;
		public static final int ssm=2131231184;
		public static final int ssp=2131231185;
		public static final int textview_first=2131231228;
		public static final int textview_second=2131231229;
		public static final int to=2131231234;
		public static final int tom=2131231236;
		public static final int top=2131231237;
		public static final int vertical=2131231253;
		public static final int video=2131231255;
		public static final int videoaudio=2131231256;
		public static final int videoaudioT=2131231257;
		public static final int view=2131231258;
		public static final int warn=2131231267;
		public static final int width=2131231270;
		
		private id() { }
	
	}

	public static final class layout {
		public static final int activity_main=2131427356;
		public static final int add=2131427357;
		public static final int content_main=2131427358;
		public static final int convert=2131427359;
		public static final int cutter=2131427361;
		public static final int flip=2131427377;
		public static final int fragment_first=2131427378;
		public static final int fragment_second=2131427379;
		public static final int gif=2131427380;
		public static final int grab=2131427381;
		public static final int headphone=2131427382;
		public static final int home=2131427383;
		public static final int home1=2131427384;
		public static final int home2=2131427385;
		public static final int multimedia=2131427437;
		public static final int remove=2131427444;
		public static final int resize=2131427445;
		public static final int subc=2131427449;
		public static final int videoaudio=2131427451;
		
		private layout() { }
	
	}

	public static final class menu {
		public static final int menu_main=2131558400;
		
		private menu() { }
	
	}

	public static final class mipmap {
		public static final int ic_launcher=2131623936;
		public static final int ic_launcher_foreground=2131623937;
		public static final int ic_launcher_round=2131623938;
		
		private mipmap() { }
	
	}

	public static final class navigation {
		public static final int nav_graph=2131689472;
		
		private navigation() { }
	
	}

	public static final class string {
		public static final int Choose_audio=2131886080;
			
		public static final int Conversion_failed=2131886081;
			
		public static final int Converting_file_in_background_DO_NOT_CLOSE_THE_APPLICATION=2131886082;
			
		public static final int Enter_output_filename=2131886083;
			
		public static final int Invalid_width_or_height_specified=2131886084;
			
		public static final int Output_file_path_already_exists=2131886085;
			
		public static final int Please_enter_a_valid_output_filename=2131886086;
			
		public static final int _10=2131886087;
			
		public static final int _continue=2131886088;
			
		public static final int action_settings=2131886116;
			
		public static final int add_audio_to_video=2131886117;
			
		public static final int app_name=2131886119;
			
		public static final int audio_cutter=2131886121;
			
		public static final int audio_to_video_converter=2131886122;
			
		public static final int audio_video_cutter=2131886123;
			
		public static final int choose_file=2131886133;
			
		public static final int choose_image=2131886134;
			
		public static final int choose_video=2131886135;
			
		public static final int create_gif=2131886155;
			
		public static final int create_gif_from_video=2131886156;
			
		public static final int export_media=2131886161;
			
		public static final int extract_audio_from_video=2131886163;
			
		public static final int first_fragment_label=2131886166;
			
		public static final int flip_image=2131886167;
			
		public static final int flip_video=2131886168;
			
		public static final int format_converter=2131886169;
			
		public static final int fps=2131886170;
			
		public static final int frame_grabber=2131886171;
			
		public static final int grab=2131886172;
			
		public static final int height=2131886173;
			
		public static final int hello_first_fragment=2131886174;
			
		public static final int hello_second_fragment=2131886175;
			
		public static final int image=2131886178;
			
		public static final int image_video_resize=2131886179;
			
		public static final int input_image=2131886180;
			
		public static final int leave_it_blank_to_use_the_default_value=2131886182;
			
		public static final int leftSeek=2131886183;
			
		public static final int next=2131886281;
			
		public static final int original_size=2131886282;
			
		public static final int previous=2131886288;
			
		public static final int px=2131886289;
			
		public static final int remove_audio_from_video=2131886290;
			
		public static final int remove_or_add_audio_to_video=2131886291;
			
		public static final int resize_image=2131886292;
			
		public static final int resize_video=2131886293;
			
		public static final int rightSeek=2131886294;
			
		public static final int rotate_flip_images_and_videos=2131886295;
			
		public static final int save=2131886296;
			
		public static final int second_fragment_label=2131886301;
			
		public static final int seconds=2131886302;
			
		public static final int seek_step_size=2131886303;
			
		public static final int the_app_requires_a_valid_subscription=2131886307;
			
		public static final int video_cutter=2131886308;
			
		public static final int width=2131886309;
		
		private string() { }
	
	}

	public static final class style {
		public static final int Theme_MediaEditor=2131952226;
		public static final int Theme_MediaEditor_AppBarOverlay=2131952227;
			
		public static final int Theme_MediaEditor_NoActionBar=2131952228;
			
		public static final int Theme_MediaEditor_PopupOverlay=2131952229;
			
		
		private style() { }
	
	}

	public static final class xml {
		public static final int backup_rules=2132082688;
		public static final int data_extraction_rules=2132082690;
		
		private xml() { }
	
	}

}

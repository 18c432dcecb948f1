package net.gartetix.vpn;

public final class R {
   private R() {
   }

   public static final class color {
      public static int accent = 2131099673;
      public static int accent_dark = 2131099674;
      public static int accent_dim = 2131099675;
      public static int amber = 2131099678;
      public static int amber_hover = 2131099679;
      public static int bg_card = 2131099686;
      public static int bg_input = 2131099687;
      public static int bg_primary = 2131099688;
      public static int bg_secondary = 2131099689;
      public static int black = 2131099691;
      public static int border = 2131099692;
      public static int danger = 2131099707;
      public static int error = 2131099750;
      public static int error_dim = 2131099753;
      public static int grid_dot = 2131099756;
      public static int ground = 2131099757;
      public static int hairline = 2131099758;
      public static int hairline_emphasis = 2131099759;
      public static int log_text = 2131099762;
      public static int mid_grey = 2131100362;
      public static int nav_item_color = 2131100418;
      public static int paper = 2131100421;
      public static int success = 2131100436;
      public static int text_primary = 2131100443;
      public static int text_secondary = 2131100444;
      public static int up_green = 2131100447;
      public static int white = 2131100448;
      public static int window_grey = 2131100449;

      private color() {
      }
   }

   public static final class drawable {
      public static int bg_button = 2131230841;
      public static int bg_button_danger = 2131230842;
      public static int bg_button_light = 2131230843;
      public static int bg_button_outline = 2131230844;
      public static int bg_card = 2131230845;
      public static int bg_danger_outline = 2131230846;
      public static int bg_dialog = 2131230847;
      public static int bg_field = 2131230848;
      public static int bg_input = 2131230849;
      public static int bg_outline_btn = 2131230850;
      public static int bg_paper_btn = 2131230851;
      public static int bg_stat_box = 2131230852;
      public static int cb_box = 2131230861;
      public static int cb_box_on = 2131230862;
      public static int checkbox_st = 2131230863;
      public static int corner_bracket = 2131230864;
      public static int dot_active = 2131230870;
      public static int dot_amber = 2131230871;
      public static int dot_inactive = 2131230872;
      public static int dotted_line = 2131230873;
      public static int ic_activity = 2131230876;
      public static int ic_cfg_boot = 2131230884;
      public static int ic_cfg_dns = 2131230885;
      public static int ic_cfg_key = 2131230886;
      public static int ic_cfg_multihop = 2131230887;
      public static int ic_cfg_node = 2131230888;
      public static int ic_cfg_split = 2131230889;
      public static int ic_launcher_retro = 2131230893;
      public static int ic_launcher_st = 2131230894;
      public static int ic_nodes = 2131230902;
      public static int ic_px_activity = 2131230903;
      public static int ic_px_arrow = 2131230904;
      public static int ic_px_chevron = 2131230905;
      public static int ic_px_config = 2131230906;
      public static int ic_px_devices = 2131230907;
      public static int ic_px_dns = 2131230908;
      public static int ic_px_down = 2131230909;
      public static int ic_px_home = 2131230910;
      public static int ic_px_key = 2131230911;
      public static int ic_px_multihop = 2131230912;
      public static int ic_px_node = 2131230913;
      public static int ic_px_nodes = 2131230914;
      public static int ic_px_power = 2131230915;
      public static int ic_px_preferred = 2131230916;
      public static int ic_px_scan = 2131230917;
      public static int ic_px_split = 2131230918;
      public static int ic_px_stats = 2131230919;
      public static int ic_px_up = 2131230920;
      public static int ic_scan = 2131230921;
      public static int ic_settings = 2131230923;
      public static int ic_stats = 2131230924;
      public static int widget_bg = 2131231001;
      public static int widget_toggle_bg = 2131231002;

      private drawable() {
      }
   }

   public static final class font {
      public static int doto = 2131296256;
      public static int ibm_plex_mono = 2131296257;
      public static int ibm_plex_mono_light = 2131296258;
      public static int ibm_plex_mono_medium = 2131296259;

      private font() {
      }
   }

   public static final class id {
      public static int appCheck = 2131361866;
      public static int appIcon = 2131361867;
      public static int appName = 2131361868;
      public static int btnBack = 2131361883;
      public static int btnBurn = 2131361884;
      public static int btnBuy = 2131361885;
      public static int btnCancelRenewal = 2131361886;
      public static int btnClearLogs = 2131361887;
      public static int btnDone = 2131361888;
      public static int btnEmptyAdd = 2131361889;
      public static int btnGenerate = 2131361890;
      public static int btnLogin = 2131361891;
      public static int btnLogout = 2131361892;
      public static int btnPrimary = 2131361893;
      public static int btnRefund = 2131361894;
      public static int btnRetry = 2131361895;
      public static int btnRevoke = 2131361896;
      public static int btnSendLogs = 2131361897;
      public static int buyOnce = 2131361899;
      public static int buyRoot = 2131361900;
      public static int buySubscriptions = 2131361901;
      public static int dot0 = 2131361950;
      public static int dot1 = 2131361951;
      public static int dot2 = 2131361952;
      public static int dots = 2131361953;
      public static int etApiKey = 2131361974;
      public static int etDns = 2131361975;
      public static int etNodeClaimCode = 2131361976;
      public static int etNodeName = 2131361977;
      public static int ivChevron = 2131362027;
      public static int ivNodeIcon = 2131362028;
      public static int ivScan = 2131362029;
      public static int ivSectionChevron = 2131362030;
      public static int navLogs = 2131362102;
      public static int navServers = 2131362103;
      public static int navSettings = 2131362104;
      public static int navStats = 2131362105;
      public static int pager = 2131362139;
      public static int pointOn = 2131362151;
      public static int route = 2131362168;
      public static int rowAccount = 2131362169;
      public static int rowActions = 2131362170;
      public static int rowAlwaysOn = 2131362171;
      public static int rowDevices = 2131362172;
      public static int rowFirstHop = 2131362173;
      public static int rowPhrase = 2131362174;
      public static int rowPreferred = 2131362175;
      public static int rowSplitTunnel = 2131362176;
      public static int rvApps = 2131362178;
      public static int rvDevices = 2131362179;
      public static int rvServers = 2131362180;
      public static int scrollLogs = 2131362189;
      public static int secAccount = 2131362202;
      public static int secAllTime = 2131362203;
      public static int secNetwork = 2131362204;
      public static int secRouting = 2131362205;
      public static int secSession = 2131362206;
      public static int secSystem = 2131362207;
      public static int sparkline = 2131362223;
      public static int swSubnet = 2131362244;
      public static int switchAutostart = 2131362245;
      public static int switchMultiHop = 2131362246;
      public static int tabActivity = 2131362247;
      public static int tabConfig = 2131362248;
      public static int tabNodes = 2131362250;
      public static int tabStats = 2131362251;
      public static int tvAccountTitle = 2131362300;
      public static int tvAccountValue = 2131362301;
      public static int tvBrandTitle = 2131362302;
      public static int tvBuyTitle = 2131362303;
      public static int tvChildName = 2131362304;
      public static int tvChildPing = 2131362305;
      public static int tvChildTier = 2131362306;
      public static int tvConnectionStatus = 2131362307;
      public static int tvCurDown = 2131362308;
      public static int tvCurDownUnit = 2131362309;
      public static int tvCurUp = 2131362310;
      public static int tvCurUpUnit = 2131362311;
      public static int tvCursor = 2131362312;
      public static int tvDetail = 2131362313;
      public static int tvDeviceName = 2131362314;
      public static int tvDeviceSub = 2131362315;
      public static int tvDevicesSummary = 2131362316;
      public static int tvDevicesValue = 2131362317;
      public static int tvDnsHint = 2131362318;
      public static int tvEmptyDesc = 2131362319;
      public static int tvError = 2131362320;
      public static int tvExitNode = 2131362321;
      public static int tvFastestSub = 2131362322;
      public static int tvFirstHopValue = 2131362323;
      public static int tvFootnote = 2131362324;
      public static int tvHopPath = 2131362325;
      public static int tvInfo = 2131362326;
      public static int tvLifeDown = 2131362327;
      public static int tvLifeUp = 2131362328;
      public static int tvLogs = 2131362329;
      public static int tvNewKey = 2131362330;
      public static int tvPageBody = 2131362331;
      public static int tvPageTitle = 2131362332;
      public static int tvPaidUntil = 2131362333;
      public static int tvPath = 2131362334;
      public static int tvPeakDown = 2131362335;
      public static int tvPing = 2131362336;
      public static int tvPlan = 2131362337;
      public static int tvPlanName = 2131362338;
      public static int tvPlanPrice = 2131362339;
      public static int tvPlanSub = 2131362340;
      public static int tvPlanTag = 2131362341;
      public static int tvPolicy = 2131362342;
      public static int tvPreferredValue = 2131362343;
      public static int tvScreenTitle = 2131362344;
      public static int tvSectionMeta = 2131362345;
      public static int tvSectionTitle = 2131362346;
      public static int tvServerName = 2131362347;
      public static int tvSessDown = 2131362348;
      public static int tvSessUp = 2131362349;
      public static int tvSheetSupportId = 2131362350;
      public static int tvSkip = 2131362351;
      public static int tvSpeed = 2131362352;
      public static int tvSplitValue = 2131362353;
      public static int tvStatState = 2131362354;
      public static int tvStatus = 2131362355;
      public static int tvUptime = 2131362356;
      public static int tvVersion = 2131362357;
      public static int tvVia = 2131362358;
      public static int tvWidgetBrand = 2131362359;
      public static int tvWidgetDown = 2131362360;
      public static int tvWidgetStatus = 2131362361;
      public static int tvWidgetToggle = 2131362362;
      public static int tvWidgetUp = 2131362363;
      public static int widgetRoot = 2131362376;

      private id() {
      }
   }

   public static final class layout {
      public static int activity_app_picker = 2131558428;
      public static int activity_devices = 2131558429;
      public static int activity_key_entry = 2131558430;
      public static int activity_main = 2131558431;
      public static int activity_splash = 2131558432;
      public static int activity_welcome = 2131558433;
      public static int fragment_logs = 2131558451;
      public static int fragment_servers = 2131558452;
      public static int fragment_settings = 2131558453;
      public static int fragment_stats = 2131558454;
      public static int item_app = 2131558457;
      public static int item_app_header = 2131558458;
      public static int item_buy_plan = 2131558459;
      public static int item_device = 2131558460;
      public static int item_fastest = 2131558461;
      public static int item_section_empty = 2131558462;
      public static int item_section_header = 2131558463;
      public static int item_server = 2131558464;
      public static int item_server_child = 2131558465;
      public static int item_welcome_page = 2131558466;
      public static int sheet_account = 2131558527;
      public static int sheet_buy_time = 2131558528;
      public static int widget_gartetix = 2131558530;

      private layout() {
      }
   }

   public static final class menu {
      public static int bottom_nav_menu = 2131689472;

      private menu() {
      }
   }

   public static final class raw {
      public static int eff_large_wordlist = 2131820544;

      private raw() {
      }
   }

   public static final class string {
      public static int access_key_label = 2131886107;
      public static int always_on_body = 2131886108;
      public static int always_on_sub = 2131886109;
      public static int always_on_title = 2131886110;
      public static int app_name = 2131886112;
      public static int autostart_desc = 2131886115;
      public static int autostart_label = 2131886116;
      public static int brand_sub = 2131886123;
      public static int brand_title = 2131886124;
      public static int btn_clear_logs = 2131886125;
      public static int btn_generate = 2131886126;
      public static int btn_login = 2131886127;
      public static int btn_logout = 2131886128;
      public static int btn_scan = 2131886129;
      public static int btn_send_logs = 2131886130;
      public static int buy_footer = 2131886131;
      public static int buy_sub = 2131886132;
      public static int enter_key_hint = 2131886147;
      public static int footer = 2131886160;
      public static int header_logs = 2131886164;
      public static int header_servers = 2131886165;
      public static int header_settings = 2131886166;
      public static int nav_logs = 2131886279;
      public static int nav_servers = 2131886280;
      public static int nav_settings = 2131886281;
      public static int nav_stats = 2131886282;
      public static int no_mail_app = 2131886283;
      public static int phrase_warning = 2131886289;
      public static int privacy_url = 2131886290;
      public static int reach_only = 2131886291;
      public static int sec_add_exit = 2131886296;
      public static int sec_add_subnet = 2131886297;
      public static int sec_mine = 2131886298;
      public static int sec_mine_desc = 2131886299;
      public static int sec_shared = 2131886300;
      public static int sec_shared_desc = 2131886301;
      public static int sec_soon = 2131886302;
      public static int sec_soon_toast = 2131886303;
      public static int sec_gartetix = 2131886304;
      public static int sec_subnet = 2131886305;
      public static int sec_subnet_desc = 2131886306;
      public static int send_log_chooser = 2131886307;
      public static int splash_back = 2131886310;
      public static int splash_buy = 2131886311;
      public static int splash_check_again = 2131886312;
      public static int splash_inactive_detail = 2131886313;
      public static int splash_inactive_title = 2131886314;
      public static int splash_other_key = 2131886315;
      public static int splash_rejected = 2131886316;
      public static int splash_rejected_detail = 2131886317;
      public static int splash_retry = 2131886318;
      public static int splash_tagline = 2131886319;
      public static int splash_unreachable = 2131886320;
      public static int splash_unreachable_detail = 2131886321;
      public static int status_offline = 2131886323;
      public static int welcome2_body = 2131886324;
      public static int welcome2_title = 2131886325;
      public static int welcome3_body = 2131886326;
      public static int welcome3_title = 2131886327;
      public static int welcome_body = 2131886328;
      public static int welcome_footnote = 2131886329;
      public static int welcome_next = 2131886330;
      public static int welcome_policy = 2131886331;
      public static int welcome_skip = 2131886332;
      public static int welcome_start = 2131886333;
      public static int welcome_title = 2131886334;

      private string() {
      }
   }

   public static final class style {
      public static int CCheck = 2131951903;
      public static int CGlyph = 2131951904;
      public static int CRow = 2131951905;
      public static int CRule = 2131951906;
      public static int CSection = 2131951907;
      public static int CSub = 2131951908;
      public static int CTitle = 2131951909;
      public static int CfgChevron = 2131951913;
      public static int CfgDivider = 2131951914;
      public static int CfgFlatRow = 2131951915;
      public static int CfgIcon = 2131951916;
      public static int CfgRow = 2131951917;
      public static int CfgRowText = 2131951918;
      public static int CfgSectionLabel = 2131951919;
      public static int CfgSub = 2131951920;
      public static int CfgTitle = 2131951921;
      public static int LedgerKey = 2131951922;
      public static int LedgerRow = 2131951923;
      public static int LedgerRule = 2131951924;
      public static int LedgerVal = 2131951925;
      public static int NavDot = 2131951946;
      public static int NavIcon = 2131951947;
      public static int NavLabel = 2131951948;
      public static int NavTab = 2131951949;
      public static int PageDot = 2131951950;
      public static int PageDotPlus = 2131951951;
      public static int Retro_Dialog = 2131951966;
      public static int Retro_Dialog_Button = 2131951967;
      public static int Retro_Dialog_Material = 2131951968;
      public static int Retro_Dialog_Title = 2131951969;
      public static int Retro_EditText = 2131951970;
      public static int Retro_NavText = 2131951971;
      public static int Retro_TextView = 2131951972;
      public static int StatLabel = 2131952052;
      public static int StatRow = 2131952053;
      public static int StatValue = 2131952054;
      public static int Theme_GarteTix = 2131952280;
      public static int Theme_Transparent = 2131952281;

      private style() {
      }
   }

   public static final class xml {
      public static int backup_rules = 2132082688;
      public static int data_extraction_rules = 2132082689;
      public static int file_paths = 2132082690;
      public static int network_security_config = 2132082691;
      public static int widget_info = 2132082692;

      private xml() {
      }
   }
}

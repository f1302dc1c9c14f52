package com.welraria.ocr.demo;

/**
 * Référence statique aux ressources de l'application.
 * Type public final, jamais instancié.
 */
public final class R {

    private R() {
        // Empêche toute instanciation
    }

    // ══════════════════════════════════════════════
    // LAYOUTS
    // ══════════════════════════════════════════════
    public static final class layout {
        private layout() {}
        public static int activity_splash  = 2131427360;
        public static int activity_main    = 2131427356;
        public static int activity_scan    = 2131427358;
        public static int activity_selfie  = 2131427359;
        public static int activity_result  = 2131427357;
        public static int item_field       = 2131427379;
        public static int item_quality_bar = 2131427380;
        public static int item_validation  = 2131427381;
    }

    // ══════════════════════════════════════════════
    // COULEURS
    // ══════════════════════════════════════════════
    public static final class color {
        private color() {}
        public static int green_cameroon = 2131034218;
        public static int red_cameroon   = 2131034887;
        public static int yellow_cameroon= 2131034904;
        public static int green_light    = 2131034219;
        public static int red_light      = 2131034888;
        public static int gray_bg        = 2131034217;
        public static int white          = 2131034903;
        public static int black          = 2131034145;
        public static int overlay_dark   = 2131034877;
        public static int overlay_scan   = 2131034878;
        public static int match_success  = 2131034655;
        public static int match_failed   = 2131034654;
    }

    // ══════════════════════════════════════════════
    // DRAWABLES
    // ══════════════════════════════════════════════
    public static final class drawable {
        private drawable() {}
        public static int ic_id_card        = 2131165357;
        public static int ic_close          = 2131165355;
        public static int logo_wafamoney    = 2131165370;
        public static int scan_frame        = 2131165443;
        public static int face_oval_frame   = 2131165341;
        public static int dot_active        = 2131165339;
        public static int dot_inactive      = 2131165340;
        public static int ic_camera         = 2131165351;
        public static int ic_check_circle   = 2131165352;
        public static int ic_error          = 2131165356;
        public static int ic_selfie         = 2131165369;
        public static int bg_circle_dark    = 2131165305;
        public static int bg_instruction    = 2131165306;
        public static int ic_launcher_background  = 2131165359;
        public static int ic_launcher_foreground  = 2131165360;
    }

    // ══════════════════════════════════════════════
    // MIPMAP
    // ══════════════════════════════════════════════
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    // ══════════════════════════════════════════════
    // IDs
    // ══════════════════════════════════════════════
    public static final class id {
        private id() {}

        public static int ivLogo   = 2131231000;
        public static int tvTitle  = 2131231276;
        public static int tvSubtitle = 2131231274;
        public static int progressBar = 2131231135;

        public static int headerBand         = 2131230971;
        public static int stepsLayout        = 2131231214;
        public static int step1Dot           = 2131231211;
        public static int step2Dot           = 2131231212;
        public static int step3Dot           = 2131231213;
        public static int cardDocPreview     = 2131230837;
        public static int docPlaceholder     = 2131230899;
        public static int ivDocPreview       = 2131230996;
        public static int ivDocCheck         = 2131230994;
        public static int previewLayout      = 2131231134;
        public static int cardSelfiePreview  = 2131230841;
        public static int ivSelfiePreview    = 2131231004;
        public static int ivSelfieCheck      = 2131231002;
        public static int selfiePlaceholder  = 2131231177;
        public static int btnScanDocument    = 2131230826;
        public static int btnTakeSelfie      = 2131230828;
        public static int btnViewResults     = 2131230829;
        public static int tvStatus           = 2131231273;

        public static int cameraPreview      = 2131230834;
        public static int overlayTop         = 2131231116;
        public static int overlayBottom      = 2131231115;
        public static int scanFrame          = 2131231157;
        public static int tvInstruction      = 2131231268;
        public static int bottomBar          = 2131230817;
        public static int ivDocThumb         = 2131230998;
        public static int tvDocType          = 2131231267;
        public static int tvDocConfidence    = 2131231266;
        public static int qualBrightness     = 2131231138;
        public static int qualSharpness      = 2131231141;
        public static int qualContrast       = 2131231139;
        public static int qualOverall        = 2131231140;
        public static int fabCapture         = 2131230925;

        public static int faceFrame          = 2131230926;
        public static int btnMethode1        = 2131230823;
        public static int btnMethode2        = 2131230824;
        public static int ivIcon             = 2131230999;
        public static int tvMatchStatus      = 2131231271;
        public static int tvPercent          = 2131231272;
        public static int ivDocFace          = 2131230995;
        public static int ivSelfieFace       = 2131231003;
        public static int tvMatchScore       = 2131231270;

        public static int scrollView         = 2131231162;
        public static int cardFaceDetails    = 2131230838;
        public static int cardInfo           = 2131230839;
        public static int cardDocHeader      = 2131230836;
        public static int cardMatchBanner    = 2131230840;
        public static int ivDocStatus        = 2131230997;
        public static int ivMatchIcon        = 2131231001;
        public static int fieldPrenom        = 2131230939;
        public static int fieldNom           = 2131230937;
        public static int fieldDob           = 2131230930;
        public static int fieldPob           = 2131230938;
        public static int fieldSex           = 2131230941;
        public static int fieldNationality   = 2131230935;
        public static int fieldCardNo        = 2131230929;
        public static int fieldNiu           = 2131230936;
        public static int fieldIssueDate     = 2131230932;
        public static int fieldExpiryDate    = 2131230931;
        public static int fieldThreshold     = 2131230943;
        public static int fieldSimilarity    = 2131230942;
        public static int fieldLiveness      = 2131230933;
        public static int fieldAttack        = 2131230928;
        public static int fieldProcessTime   = 2131230940;
        public static int fieldMatchLevel    = 2131230934;
        public static int tvLabel            = 2131231269;
        public static int tvValue            = 2131231277;
        public static int tvText             = 2131231275;
        public static int valLiveness        = 2131231285;
        public static int valDate            = 2131231283;
        public static int valNiu             = 2131231286;
        public static int valExpiry          = 2131231284;
        public static int btnPrimary         = 2131230825;
        public static int btnSecondary       = 2131230827;
        public static int buttonsLayout      = 2131230831;
        public static int btnClose = 2131230822;
        public static int bannerLayout = 2131230809;
    }

    // ══════════════════════════════════════════════
    // STRINGS
    // ══════════════════════════════════════════════
    public static final class string {
        private string() {}
        public static int app_name                  = 2131689500;
        public static int title_scan                = 2131689691;
        public static int title_selfie              = 2131689692;
        public static int title_results             = 2131689690;
        public static int btn_capture               = 2131689508;
        public static int btn_scan_document         = 2131689510;
        public static int btn_take_selfie           = 2131689511;
        public static int btn_view_results          = 2131689512;
        public static int btn_restart               = 2131689509;
        public static int hint_scan                 = 2131689551;
        public static int hint_selfie               = 2131689552;
        public static int permission_required       = 2131689678;
        public static int error_camera             = 2131689543;
        public static int error_no_document        = 2131689545;
        public static int error_quality            = 2131689546;
        public static int processing               = 2131689679;
        public static int liveness_passed          = 2131689570;
        public static int liveness_failed          = 2131689569;
        public static int match_success            = 2131689588;
        public static int match_failed             = 2131689587;
        public static int status_step1             = 2131689687;
        public static int status_step2             = 2131689688;
        public static int status_step3             = 2131689689;
        public static int label_document_info      = 2131689557;
        public static int label_face_matching      = 2131689559;
        public static int label_nom               = 2131689563;
        public static int label_prenom            = 2131689565;
        public static int label_dob               = 2131689556;
        public static int label_sex               = 2131689567;
        public static int label_nationality       = 2131689561;
        public static int label_card_number       = 2131689555;
        public static int label_pob               = 2131689564;
        public static int label_issue_date        = 2131689560;
        public static int label_expiry_date       = 2131689558;
        public static int label_niu               = 2131689562;
        public static int label_validation        = 2131689568;
        public static int label_quality           = 2131689566;
    }

    // ══════════════════════════════════════════════
    // STYLES
    // ══════════════════════════════════════════════
    public static final class style {
        private style() {}
        public static int Theme_CmrOcrDemo              = 2131755556;
        public static int Theme_CmrOcrDemo_Fullscreen   = 2131755557;
        public static int FieldLabel                    = 2131755299;
        public static int FieldValue                    = 2131755300;
        public static int CardField                     = 2131755295;
    }
}

/*
 * Collects the app's shared constants in one interface: integer codes that tag screens, errors,
 * tabs, permission and camera requests and backend service calls, and string keys for stored
 * preferences and notification fields. Every field is implicitly public, static and final, so a
 * class that implements the interface, as VimoAppHelper does, can use the names unqualified.
 * Integer codes are compared by value, so within one group each must stay distinct. String keys
 * are matched by exact text, so editing a value detaches anything already keyed under the old
 * text.
 */
package bridge.sip.nativeinterface.utils;

public interface AppVariables {

    String SUPPORT_EMAIL = "helpdesk@service.example";
    /**
     * SYNC_TIME is 6,000,000, and nothing here fixes its unit, so every reader must agree on one.
     * As an int it sits well below Integer.MAX_VALUE (2,147,483,647), but multiplying it by 1,000
     * would overflow, since 6,000,000,000 exceeds that limit.
     */
    int SYNC_TIME = 6000000;
    /**
     * Fixed literals that compare by exact text; the three values differ, so code can tell them
     * apart.
     */
    String LOCALIZED = "****";
    String LOCALIZED2 = "++++";

    String LOCALIZED3 = "----";


    /**
     * Screen codes sit in the 10001–10003 block, far above the service codes (1–105) and the error
     * codes, so these blocks never overlap.
     */
    int ONGOING_CALL_SCREEN_MINIMIZED = 10002;
    int ONGOING_CALL_SCREEN_REMOVED = 10003;
    int SHOW_BUY_NUMBER_SCREEN = 10001;


    /**
     * Error codes are not contiguous (300, 3100, 3200, 503, 504), so a new one must avoid all five
     * values; V_NONE uses -1 because none of the codes here is negative.
     */
    int EC_ACCOUNT_ALREADY_EXIST = 300;
    int EC_ACTIVE_ON_ANOTHER_DEVICE = 3100;
    int EC_VIMO_SHOULD_BE_UPDATED = 3200;
    int EC_ONEIFY_ERROR = 503;
    int EC_ONEIFY_NOT_AVAILABLE = 504;
    int V_NONE = -1;

    String APP_CONTACT_ID = "contactId";
    String APP_CONTACT_ID_IN_PHONE = "contactIdInPhoneBook";
    String REFERRAL_ID = "referralId";


    /**
     * COMP_PORT (3010) and COMP_DOMAIN go with the three component names; those names carry the
     * same words as SERVICE_VIMO_SWITCH, SERVICE_CLIENT_EDGE and SERVICE_AUTHORIZATION (103, 102,
     * 101).
     */
    String COMP_DOMAIN = "switch.service.example";
    String COMP_CLIENTEDGE = "clientedge";
    String COMP_VIMOSWITCH = "vimoswitch";
    String COMP_AUTHORIZATION = "authorization";
    int COMP_PORT = 3010;
    /* Shared Preference Key Values */
    String PREF_MESSAGE_TYPE = "messageType";
    /**
     * Each preference key is stored and read by its exact text, so two constants with equal text
     * would address the same stored entry.
     */
    String PREF_NOTIFY_MESSAGE = "notifyMessage";
    String PREF_POPUP_LIST_ITEMS = "screen";
    String PREF_BUY_CREDIT = "buy_credit";
    String PREF_BUY_DID = "buy_did";
    String PREF_BUY_PACKAGE = "buy_package";

    /* News Popup */
    String REFERRER_BONUS = "ReferrerBonus";
    String POPUP_SHOW_DID_NUMBER = "showDidPopup";
    String PREF_SELLER_POPUP = "fetchVimoSellers";
    String POPUP_REDEEM_VOUCHER = "redeemVoucher";
    String PREF_SCREEN_NAME = "screenName";
    String UPDATE_ONGOING_CALL_SCREEN = "updateOngoingCallScreen";

    String DEVICE_SYNC_RECEIVER = "deviceSyncReceiver";
    String RELOAD_SERVICE_RECEIVER = "reloadServiceReceiver";


    /* General Notification */
    String GENERAL_NOTIFICATION = "generalNotification";
    String GENERAL_NOTIFY_TITLE = "generalNotifyTitle";
    String GENERAL_NOTIFY_MESSAGE = "generalNotifyMessage";
    String GENERAL_NOTIFY_SCREEN = "generalNotifyScreen";

    /**
     * CAMERA_REQUEST is 100, outside the permission codes 6–13, so a result handler can tell a
     * camera result from a permission result by request code alone.
     */
    int CAMERA_REQUEST = 100;


    /**
     * Tab indices run from 0 to 3 without gaps, so they can act as zero-based positions; a new tab
     * would take 4 rather than reuse a value.
     */
    int TAB_MY_NUMBER = 0;
    int TAB_CONTACTS = 1;
    int TAB_ACCOUNT = 2;
    int TAB_TRANSFER = 3;

    /**
     * Lower-case name, but still an implicit public static final int with the value 100,000.
     */
    int randomRequestLimit = 100000;

    /* Permission Constants */
    int PERMISSIONS_REQUEST_FOR_OTHERS = 13;
    int PERMISSIONS_REQUEST_PHONE = 12;
    int PERMISSIONS_REQUEST_CAMERA = 11;
    int PERMISSIONS_REQUEST_INSERT_CONTACT = 10;
    int PERMISSIONS_REQUEST_READ_CONTACTS = 8;
    int PERMISSIONS_REQUEST_STORAGE = 6;


    String SELECTED_LANG = "selectLanguage";
    String FACEBOOK_ACCESS_TOKEN = "fbAccessToken";
    String FACEBOOK_USER_ID = "fbUserId";
    String FACEBOOK_PERMISSIONS = "fbPermissions";

    String FACEBOOK_INVITE_DONE = "invitedFBFriends";
    String FB_INFO_UPDATE_TO_SERVER = "fbInfoUpdatedToServer";
    String REGISTERED_NO = "number";
    String OFFLINE_TOPUP_EXTENSION = "topupPrefix";
    String TEMP_USER_ID = "tempUserId";
    String VIMO_PIN = "vimopin";
    String TEMP_RESET_ACC = "tempResetAccount";
    String USER_EMAIL = "userEmail";

    String NOTIFICATION_ACTION = "action";
    String IS_DEVICE_TOKEN_UPDATED = "deviceTokenUpdated";
    String IS_AGREED_FOR_VIMO_TERMS = "termsAccepted";
    String IS_VOIP_DEFAULT = "voipDefault";
    String IS_VOIP_DEFAULT_IN_APP = "isVoipDefaultInApp";
    String PATCH_CALL_ALERT = "patchCallAlert";
    String IS_LOCAL_CALL_ENABLED = "enabledLocalCall";
    String IS_VOIP_CALL_ENABLED = "enabledVoipCall";
    String PROFILE_NAME = "profilename";
    String PROFILE_MSG = "profilemessage";
    String CURRENCY = "currency";

    String IS_CONTACT_SYNC_DONE = "contactSyncDone";
    String LAST_CONTACT_SYNC = "lastContactSync";

    //Shortcut label constants
    String LABEL_FREE_CALL = "Make Free Call";
    String LABEL_PSTN_CALL = "Make PSTN Call";
    String LABEL_LOCAL_CALL = "Make Local Call";
    String PLAN_ID = "planId";
    String PLAN_LAST_UPDATED = "planLastUpdated";
    String REAPPROVAL = "reapproval";


    /**
     * These temporary keys differ from CURRENCY, PLAN_ID and REFERRAL_ID, so a value stored under
     * one of them sits alongside the value under the plain key and does not overwrite it.
     */
    String TEMP_CURRENCY = "tempCurrency";
    String TEMP_PLAN_ID = "tempPlanId";
    String TEMP_REFERRAL_ID = "tempReferralId";

    //Request codes identifying backend service calls
    int SERVICE_SIGNUP = 1;
    int SERVICE_SEND_OTP_VIA_SMS = 2;
    int SERVICE_SEND_OTP_VIA_CALL = 3;
    int SERVICE_SIGNUP_COMPLETED = 4;
    int SERVICE_AUTH_TOKEN = 5;
    int SERVICE_UPDATE_PIN = 6;
    int SERVICE_REQUEST_OTP = 7;
    int SERVICE_VERIFY_PIN_OTP = 8;
    int SERVICE_FIRST_SYNC = 9;
    int SERVICE_DEVICE_SYNC = 10;
    int SERVICE_CONTACT_SYNC = 11;

    int SERVICE_BALANCE = 12;
    int SERVICE_CURRENT_CALL_RATE = 13;

    /**
     * Deprecated but still holding 14; giving 14 to another call would make old and new uses
     * indistinguishable.
     */
    @Deprecated
    int SERVICE_ACTIVE_SERVICES = 14;
    /* Package API services */
    int SERVICE_DETAIL_ACTIVE_SERVICE = 15;
    int SERVICE_AVAILABLE_PACKAGES = 16;
    int SERVICE_PACKAGE_DETAIL = 17;
    int SERVICE_BUY_PACKAGE = 18;
    int SERVICE_RENEW_PACKAGE = 19;
    int SERVICE_RECHARGE = 20;
    int SERVICE_CREDIT_LIST = 21;
    int SERVICE_BUY_CREDIT = 22;
    int SERVICE_RATE_SHEET = 23;
    int SERVICE_UPDATE_BONUS = 24;
    int SERVICE_BALANCE_HISTORY = 25;
    int SERVICE_ADD_CALLER_ID = 26;
    int SERVICE_UPDATE_CALLER_ID = 27;
    int SERVICE_CALLER_ID_OTP_VIA_SMS = 28;
    int SERVICE_CALLER_ID_OTP_VIA_CALL = 29;
    int SERVICE_LOCATIONS = 30;
    int SERVICE_DID_PRICE_LIST = 31;
    int SERVICE_EXTEND_OPTION = 32;
    int SERVICE_BUY_EXTENSION = 33;
    int SERVICE_EXTEND_EXTENSION = 34;
    int SERVICE_SEND_CREDIT = 35;
    int SERVICE_BLOCK_NUMBER = 36;
    int SERVICE_UNBLOCK_NUMBER = 37;
    int SERVICE_COMPLETE_TRANSACTION = 38;
    int SERVICE_CANCEL_TRANSACTION = 39;

    int SERVICE_PATCH_CALL = 40;
    int SERVICE_RECOVER_ACCOUNT = 41;
    int SERVICE_RECOVER_ACCOUNT_OTP = 42;
    int SERVICE_RECOVER_ACCOUNT_VIA_SMS = 43;
    int SERVICE_RECOVER_ACCOUNT_VIA_CALL = 44;

    int SERVICE_PROCESS_PAYSAFE = 46;
    int SERVICE_GET_SELLER = 47;
    int SERVICE_REFERRAL_INFO = 48;
    int SERVICE_FETCH_REFERRALS = 49;
    int SERVICE_REFISTER_DEVICE_TOKEN = 50;
    int SERVICE_UPDATE_RATINGS = 51;
    int SERVICE_CANCEL_DID = 52;
    int SERVICE_FETCH_TRANSFER_OPTIONS = 53;
    int SERVICE_FETCH_TRANSFER_DETAIL = 54;
    int SERVICE_NOTIFICATION_LIST = 55;
    int SERVICE_GET_MISSED_CALLS = 56;
    int SERVICE_CLEAR_MISSED_CALLS = 57;
    int SERVICE_UPDATE_TERMS = 58;
    int SERVICE_SELLER_LOCATIONS = 59;
    int SERVICE_PREFERRED_SELLER = 60;
    int SERVICE_UPDATE_FACEBOOK_INFO = 61;
    int SERVICE_DID_OFFER_DETAIL = 62;
    int SERVICE_SEND_EMAIL = 63;
    int SERVICE_FETCH_USER_DETAIL = 64;
    int SERVICE_DEACTIVATE_ACCOUNT = 65;
    int SERVICE_GET_EXTENSION_DETAILS = 66;
    int SERVICE_DID_LOCATIONS = 67;
    int SERVICE_REDEEM_VOUCHER = 68;
    int SERVICE_TRIAL_EXTENSION = 69;

    int SERVICE_ACTIVE_NUMBERS = 70;
    int SERVICE_ACTIVE_PACKAGES = 71;
    int SERVICE_TRANSFER_ACCOUNT_LOOKUP = 72;
    int SERVICE_TRANSFER_PRODUCTS = 73;
    int SERVICE_TRANSFER_FUND = 74;
    int SERVICE_TRANSFER_CHECK_NUMBER = 75;
    int SERVICE_ONEIFY_AVAILABILITY = 76;
    int SERVICE_ONEIFY_INIT_REGISTER = 77;
    int SERVICE_ONEIFY_CHECK_REGISTER = 78;
    int SERVICE_ONEIFY_COMPLETE_REGISTER = 79;

    /**
     * Listed in descending order (103, 102, 101, 99) and kept apart from the 1–79 block; 100,
     * between them, is unused.
     */
    int SERVICE_VIMO_SWITCH = 103;
    int SERVICE_CLIENT_EDGE = 102;
    int SERVICE_AUTHORIZATION = 101;
    int SERVICE_UPDATE_SIP_STATUS = 99;

    /**
     * 104 and 105 continue the upper block after 103.
     */
    int SERVICE_FETCH_NUMBER_RATES = 105;
    int SERVICE_TRACK_USER = 104;

    String ISO_COUNTRY_CODE = "isoCountryCode";
    String EXTENSION = "extension";
    String COUNTRY = "country";
    String COUNTRY_CODE = "countryCode";
    String FAILED = "failed";
    String PENDING = "pending";
    String UNVERIFIED = "unverified";
    String VERIFIED = "verified";
    String REFERRAL_MESSAGE = "referralMsg";
    String HAS_DID = "hasDID";
    String DOC_VERIFICATION_STATUS = "verificationStatus";
    String PAYMENT_METHOD = "paymentMethod";
    String PAYMENT_VOUCHER = "voucher";

    /**
     * The stored key text is exactly "missdedCall", so readers should use this constant rather
     * than retype the text.
     */
    String MISSED_CALL_NOTIFICATION = "missdedCall";
    String LAST_DIALED_NUMBER = "lastDialedNumber";


    String DTMF_DELIMITER = "dtmfDelimiter";
    String FORCE_UPDATE = "forceUpdate";
    String MAIN_BALANCE = "mainbalance";
    String CURRENT_BALANCE = "current_balance";
    String DEVICE_TOKEN = "deviceToken";
    /**
     * Same text as IS_DEVICE_TOKEN_UPDATED, so both constants address one stored entry, and
     * writing through either changes what the other reads.
     */
    String DEVICE_TOKEN_UPDATED = "deviceTokenUpdated";

    /**
     * Key for a counter, stored under this exact text like the other preference keys.
     */
    String SIP_NETWORK_DOWN_COUNT = "sipNetworkDownCount";

    String IS_USER_CHANGED_CALL_TYPE = "isUserChangedCallType";
    String MISSEDCALL_COUNT = "missedCallCount";

    String INCOMING_CALL_SCREEN = "IncomingCallScreen";
    String HAS_USER_ACCEPTED_NOTIFICATION_BAR_CALL = "hasUserAcceptedNotificationBarCall";
    String IS_DEVICE_SYNC = "isDeviceSync";

}

package com.velsarel.kiosklauncher.azure;

/**
 * The settings keys of the default preferences; each constant's name() is the key. Its map data
 * tells the config import how to read and check a value for the key. Keys that are not constants
 * here are neither imported nor uploaded.
 */
public enum PreferenceType {
    // key(type, validationType, nullable). Integer settings are stored as strings. A JSON null is
    // stored as "" only for nullable keys, so Boolean, Integer and fixed-choice keys refuse it.
    allow_user_install_updates(Boolean.class, ValidationType.NONE, false),
    allowed_apps(String.class, ValidationType.NONE, true),
    always_wake_device(Boolean.class, ValidationType.NONE, false),
    app_icon_size(Integer.class, ValidationType.ICON_SIZE, false),
    app_restart_time(String.class, ValidationType.TIME, true),
    app_text_label_colour(String.class, ValidationType.NONE, true),
    auto_grant_permissions(Boolean.class, ValidationType.NONE, false),
    automatic_config_download_frequency(Integer.class, ValidationType.NONE, false),
    automatic_config_url(String.class, ValidationType.NONE, true),
    automatic_update_time(String.class, ValidationType.TIME, true),
    background_colour(String.class, ValidationType.NONE, true),
    bluetooth_enabled(Boolean.class, ValidationType.NONE, false),
    browser_allow_file_downloads(Boolean.class, ValidationType.NONE, false),
    browser_allow_intents(Boolean.class, ValidationType.NONE, false),
    browser_allow_list(Boolean.class, ValidationType.NONE, false),
    browser_allow_list_urls(String.class, ValidationType.NONE, true),
    browser_allow_search_from_address_bar(Boolean.class, ValidationType.NONE, false),
    browser_allow_uploads(Boolean.class, ValidationType.NONE, false),
    browser_barcode_redirect_url(String.class, ValidationType.NONE, true),
    browser_barcode_redirect_url_encode(Boolean.class, ValidationType.NONE, false),
    browser_block_list(Boolean.class, ValidationType.NONE, false),
    browser_block_list_urls(String.class, ValidationType.NONE, true),
    browser_clear_cache_on_reload(Boolean.class, ValidationType.NONE, false),
    browser_clear_cookies_on_reload(Boolean.class, ValidationType.NONE, false),
    browser_clear_data_on_exit(Boolean.class, ValidationType.NONE, false),
    browser_clear_forms_on_reload(Boolean.class, ValidationType.NONE, false),
    browser_clear_web_storage_on_reload(Boolean.class, ValidationType.NONE, false),
    browser_default(Boolean.class, ValidationType.NONE, false),
    browser_enabled(Boolean.class, ValidationType.NONE, false),
    browser_hide_alert_dialogs(Boolean.class, ValidationType.NONE, false),
    browser_hide_toolbar(Boolean.class, ValidationType.NONE, false),
    browser_home_page(String.class, ValidationType.NONE, true),
    browser_ignore_certificate_errors(Boolean.class, ValidationType.NONE, false),
    browser_overview_mode(Boolean.class, ValidationType.NONE, false),
    browser_page_zooming(Boolean.class, ValidationType.NONE, false),
    browser_reload_network_connect(Boolean.class, ValidationType.NONE, false),
    browser_search_provider_url(String.class, ValidationType.NONE, true),
    browser_show_address_bar(Boolean.class, ValidationType.NONE, false),
    browser_show_back_icon(Boolean.class, ValidationType.NONE, false),
    browser_show_forward_icon(Boolean.class, ValidationType.NONE, false),
    browser_show_home_icon(Boolean.class, ValidationType.NONE, false),
    browser_show_print_icon(Boolean.class, ValidationType.NONE, false),
    browser_show_refresh_icon(Boolean.class, ValidationType.NONE, false),
    browser_use_device_back_button(Boolean.class, ValidationType.NONE, false),
    browser_use_wide_viewport(Boolean.class, ValidationType.NONE, false),
    browser_user_agent(String.class, ValidationType.NONE, true),
    browser_user_agent_custom(String.class, ValidationType.NONE, true),
    clear_app_data_idle_timeout(Integer.class, ValidationType.NONE, false),
    clear_app_data_on_launch(Boolean.class, ValidationType.NONE, false),
    clear_app_data_screen_on(Boolean.class, ValidationType.NONE, false),
    clear_data_apps(String.class, ValidationType.NONE, true),
    colour_navigation_bar(Boolean.class, ValidationType.NONE, false),
    connectivity_panel_enabled(Boolean.class, ValidationType.NONE, false),
    control_brightness(Boolean.class, ValidationType.NONE, false),
    control_wifi_state(Boolean.class, ValidationType.NONE, false),
    custom_app_title(String.class, ValidationType.NONE, true),
    custom_background(Boolean.class, ValidationType.NONE, false),
    custom_icon(Boolean.class, ValidationType.NONE, false),
    default_app(String.class, ValidationType.DEFAULT_APP, true),
    default_app_launch_time(Integer.class, ValidationType.NONE, false),
    default_launcher_check(Boolean.class, ValidationType.NONE, false),
    device_reboot_time_friday(String.class, ValidationType.TIME, true),
    device_reboot_time_monday(String.class, ValidationType.TIME, true),
    device_reboot_time_saturday(String.class, ValidationType.TIME, true),
    device_reboot_time_sunday(String.class, ValidationType.TIME, true),
    device_reboot_time_thursday(String.class, ValidationType.TIME, true),
    device_reboot_time_tuesday(String.class, ValidationType.TIME, true),
    device_reboot_time_wednesday(String.class, ValidationType.TIME, true),
    device_sleep_time_friday(String.class, ValidationType.TIME, true),
    device_sleep_time_monday(String.class, ValidationType.TIME, true),
    device_sleep_time_saturday(String.class, ValidationType.TIME, true),
    device_sleep_time_sunday(String.class, ValidationType.TIME, true),
    device_sleep_time_thursday(String.class, ValidationType.TIME, true),
    device_sleep_time_tuesday(String.class, ValidationType.TIME, true),
    device_sleep_time_wednesday(String.class, ValidationType.TIME, true),
    device_wake_time_friday(String.class, ValidationType.TIME, true),
    device_wake_time_monday(String.class, ValidationType.TIME, true),
    device_wake_time_saturday(String.class, ValidationType.TIME, true),
    device_wake_time_sunday(String.class, ValidationType.TIME, true),
    device_wake_time_thursday(String.class, ValidationType.TIME, true),
    device_wake_time_tuesday(String.class, ValidationType.TIME, true),
    device_wake_time_wednesday(String.class, ValidationType.TIME, true),
    disable_factory_reset(Boolean.class, ValidationType.NONE, false),
    disable_lock_screen(Boolean.class, ValidationType.NONE, false),
    disable_safe_mode(Boolean.class, ValidationType.NONE, false),
    disable_usb_debugging(Boolean.class, ValidationType.NONE, false),
    display_timeout(Integer.class, ValidationType.NONE, false),
    enable_logging(Boolean.class, ValidationType.NONE, false),
    folders(String.class, ValidationType.NONE, true),
    hide_menu_items(Boolean.class, ValidationType.NONE, false),
    hide_status_bar(Boolean.class, ValidationType.NONE, false),
    hide_system_dialogs(Boolean.class, ValidationType.NONE, false),
    hide_toolbar(Boolean.class, ValidationType.NONE, false),
    high_accuracy_location(Boolean.class, ValidationType.NONE, false),
    icons(String.class, ValidationType.NONE, true),
    keep_screen_on(Boolean.class, ValidationType.NONE, false),
    mobile_network_settings_enabled(Boolean.class, ValidationType.NONE, false),
    multitap_count(Integer.class, ValidationType.NONE, false),
    multitap_settings(Boolean.class, ValidationType.NONE, false),
    navigation_bar_colour(String.class, ValidationType.NONE, true),
    open_links_default_browser(Boolean.class, ValidationType.NONE, false),
    physical_media_enabled(Boolean.class, ValidationType.NONE, false),
    prevent_notification_access(Boolean.class, ValidationType.NONE, false),
    prevent_screen_power_off(Boolean.class, ValidationType.NONE, false),
    screen_brightness(Integer.class, ValidationType.BRIGHTNESS, false),
    screen_orientation(String.class, ValidationType.ORIENTATION, false),
    serial_number_source(String.class, ValidationType.SERIAL_SOURCE, false),
    settings_password(String.class, ValidationType.NONE, true),
    show_clear_app_data_menu(Boolean.class, ValidationType.NONE, false),
    show_reboot_device_menu(Boolean.class, ValidationType.NONE, false),
    show_recents_button(Boolean.class, ValidationType.NONE, false),
    show_restart_app_menu(Boolean.class, ValidationType.NONE, false),
    sleep_power_connect(Boolean.class, ValidationType.NONE, false),
    sleep_power_disconnect(Boolean.class, ValidationType.NONE, false),
    suppress_error_dialogs(Boolean.class, ValidationType.NONE, false),
    theme(String.class, ValidationType.THEME_COLOUR, false),
    toolbar_colour(String.class, ValidationType.NONE, true),
    urls(String.class, ValidationType.NONE, true),
    visible_apps(String.class, ValidationType.NONE, true),
    volume_controls_enabled(Boolean.class, ValidationType.NONE, false),
    wifi_enabled(Boolean.class, ValidationType.NONE, false),
    wifi_panel_enabled(Boolean.class, ValidationType.NONE, false),
    wifi_settings_enabled(Boolean.class, ValidationType.NONE, false),
    wifi_settings_password(String.class, ValidationType.NONE, true);

    private final PreferenceTypeMap preferenceTypeMap;

    PreferenceType(Class<?> type, ValidationType validationType, boolean nullable) {
        preferenceTypeMap = new PreferenceTypeMap(type, validationType, nullable);
    }

    /**
     * Returns null for a key that is not a PreferenceType.
     */
    public static PreferenceTypeMap getPreferenceTypeMap(String key) {
        for (PreferenceType preferenceType : values()) {
            if (preferenceType.name().equals(key)) {
                return preferenceType.preferenceTypeMap;
            }
        }
        return null;
    }

    public static class PreferenceTypeMap {
        public final Class<?> type;
        public final ValidationType validationType;
        public final boolean nullable;

        PreferenceTypeMap(Class<?> type, ValidationType validationType, boolean nullable) {
            this.type = type;
            this.validationType = validationType;
            this.nullable = nullable;
        }
    }

    public enum ValidationType {
        NONE,
        TIME,
        SERIAL_SOURCE,
        ORIENTATION,
        THEME_COLOUR,
        DEFAULT_APP,
        BRIGHTNESS,
        ICON_SIZE
    }
}

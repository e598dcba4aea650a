/*
 * Gathers the resource ids the rest of the code uses into nested holder classes, one per resource
 * kind, and each field copies the matching constant of the generated R class. Callers such as the
 * upsell adapter, the offer screens and the store payment system read ids from here instead of
 * from R. A renamed or removed resource therefore needs its alias changed here too, and
 * compilation fails at this file if R no longer has that field. The class holds no state beyond
 * these static values and needs no setup.
 */
package com.zalridex;

/**
 * The resource ids the code names, by kind, pointing at the generated {@link R}.
 */
public final class ResourceIds
{
    /**
     * String resource ids, resolved through Context.getString or Resources. ProductFactory's store
     * system returns payment_store_title and payment_store_description as its payment row's title
     * and description.
     */
    public static final class StringRes
    {
        public static final int Component_Activity_Settings = R.string.Component_Activity_Settings;
        public static final int Component_Service_Wallpaper = R.string.Component_Service_Wallpaper;
        public static final int Intro_Toast = R.string.Intro_Toast;
        public static final int Intro_Version = R.string.Intro_Version;
        /**
         * A string resource id, not the text itself; the text has to be resolved through a Context
         * before use.
         */
        public static final int MarketURL_Google = R.string.MarketURL_Google;
        public static final int OfferSummaryNotOwned = R.string.OfferSummaryNotOwned;
        public static final int OfferSummaryOwned = R.string.OfferSummaryOwned;
        public static final int UpsellTitle = R.string.UpsellTitle;
        public static final int WhatsNew_Title_Default = R.string.WhatsNew_Title_Default;
        public static final int about_offers_button = R.string.about_offers_button;
        public static final int about_offers_title = R.string.about_offers_title;
        public static final int app_name = R.string.app_name;
        /**
         * Only the resource id of the key string; a caller has to resolve it to text before
         * passing it anywhere that expects the key.
         */
        public static final int app_public_key = R.string.app_public_key;
        public static final int dream_wallpaper_settings_key = R.string.dream_wallpaper_settings_key;
        public static final int filename_scene = R.string.filename_scene;
        public static final int filename_settings = R.string.filename_settings;
        public static final int license_checking = R.string.license_checking;
        public static final int license_licensed = R.string.license_licensed;
        public static final int license_not_licensed = R.string.license_not_licensed;
        public static final int notify_whatsnew_content = R.string.notify_whatsnew_content;
        public static final int notify_whatsnew_title = R.string.notify_whatsnew_title;
        public static final int offer_category = R.string.offer_category;
        public static final int offer_error_help = R.string.offer_error_help;
        public static final int offer_error_summary = R.string.offer_error_summary;
        public static final int offer_help_url_google_play_services = R.string.offer_help_url_google_play_services;
        public static final int offer_help_url_zalridex_support = R.string.offer_help_url_zalridex_support;
        public static final int offer_missing_requirement = R.string.offer_missing_requirement;
        public static final int offer_refresh_group = R.string.offer_refresh_group;
        public static final int offer_refresh_summary = R.string.offer_refresh_summary;
        public static final int offer_refresh_title = R.string.offer_refresh_title;
        public static final int offer_refresh_title_refreshing = R.string.offer_refresh_title_refreshing;
        /**
         * Returned by StoreSystem.getDescriptionRes, paired with payment_store_title below.
         */
        public static final int payment_store_description = R.string.payment_store_description;
        /**
         * Returned by StoreSystem.getTitleRes for the store's payment row.
         */
        public static final int payment_store_title = R.string.payment_store_title;
    }

    /**
     * View ids looked up with findViewById. OfferBaseActivity.bindOffer reads iv_offer_icon,
     * tv_offer_desc and tv_offer_title under a root view, and UpsellAdapter reads
     * upsell_item_image and upsell_item_caption in each row.
     */
    public static final class Id
    {
        public static final int about_offers_show_again = R.id.about_offers_show_again;
        public static final int design_scrollview = R.id.design_scrollview;
        public static final int design_toolbar = R.id.design_toolbar;
        public static final int help_intent_buttons = R.id.help_intent_buttons;
        public static final int help_intent_frame = R.id.help_intent_frame;
        public static final int help_intent_more_resources = R.id.help_intent_more_resources;
        public static final int intent_help_url = R.id.intent_help_url;
        public static final int intent_play_services = R.id.intent_play_services;
        public static final int intent_settings_network = R.id.intent_settings_network;
        public static final int intro_button_continue = R.id.intro_button_continue;
        public static final int intro_button_preview = R.id.intro_button_preview;
        public static final int intro_button_settings = R.id.intro_button_settings;
        public static final int intro_card_continue = R.id.intro_card_continue;
        public static final int intro_card_continue_button = R.id.intro_card_continue_button;
        public static final int intro_card_continue_image = R.id.intro_card_continue_image;
        public static final int intro_card_continue_summary = R.id.intro_card_continue_summary;
        public static final int intro_card_continue_title = R.id.intro_card_continue_title;
        public static final int intro_card_daydream = R.id.intro_card_daydream;
        public static final int intro_card_daydream_button = R.id.intro_card_daydream_button;
        public static final int intro_card_daydream_summary = R.id.intro_card_daydream_summary;
        public static final int intro_card_daydream_title = R.id.intro_card_daydream_title;
        public static final int intro_card_more = R.id.intro_card_more;
        public static final int intro_card_more_button = R.id.intro_card_more_button;
        public static final int intro_card_more_summary = R.id.intro_card_more_summary;
        public static final int intro_card_more_title = R.id.intro_card_more_title;
        public static final int intro_card_preview = R.id.intro_card_preview;
        public static final int intro_card_preview_button = R.id.intro_card_preview_button;
        public static final int intro_card_preview_button_settings = R.id.intro_card_preview_button_settings;
        public static final int intro_card_preview_summary = R.id.intro_card_preview_summary;
        public static final int intro_card_preview_title = R.id.intro_card_preview_title;
        public static final int intro_card_settings = R.id.intro_card_settings;
        public static final int intro_card_settings_button = R.id.intro_card_settings_button;
        public static final int intro_card_settings_button_preview = R.id.intro_card_settings_button_preview;
        public static final int intro_card_settings_summary = R.id.intro_card_settings_summary;
        public static final int intro_card_settings_title = R.id.intro_card_settings_title;
        public static final int intro_clean_footer = R.id.intro_clean_footer;
        public static final int intro_clean_header = R.id.intro_clean_header;
        public static final int intro_fab_continue = R.id.intro_fab_continue;
        public static final int intro_fab_preview = R.id.intro_fab_preview;
        public static final int intro_footer_active = R.id.intro_footer_active;
        public static final int intro_footer_inactive = R.id.intro_footer_inactive;
        public static final int intro_progress = R.id.intro_progress;
        public static final int intro_version = R.id.intro_version;
        /**
         * bindOffer sets the offer's icon here only when the view found under this id is an
         * ImageView; otherwise the icon step is skipped.
         */
        public static final int iv_offer_icon = R.id.iv_offer_icon;
        public static final int license_retry = R.id.license_retry;
        public static final int license_status = R.id.license_status;
        public static final int lv_item_list = R.id.lv_item_list;
        public static final int payment_bar = R.id.payment_bar;
        public static final int payment_desc = R.id.payment_desc;
        public static final int payment_frame = R.id.payment_frame;
        public static final int payment_icon = R.id.payment_icon;
        public static final int payment_price = R.id.payment_price;
        public static final int payment_type = R.id.payment_type;
        public static final int tv_na = R.id.tv_na;
        /**
         * setViewText hides this view with GONE when the offer's summary is null and shows it when
         * there is text.
         */
        public static final int tv_offer_desc = R.id.tv_offer_desc;
        /**
         * bindOffer returns the result of setting this view. A layout without a TextView under
         * this id therefore makes bindOffer return false even when the other views were filled.
         */
        public static final int tv_offer_title = R.id.tv_offer_title;
        /**
         * Must name a TextView inside the upsell_item layout, because UpsellAdapter casts the
         * found view without checking its type.
         */
        public static final int upsell_item_caption = R.id.upsell_item_caption;
        /**
         * Must name an ImageView inside the upsell_item layout, because UpsellAdapter casts the
         * found view without checking its type.
         */
        public static final int upsell_item_image = R.id.upsell_item_image;
        public static final int upsell_scrollview = R.id.upsell_scrollview;
    }

    /**
     * Layout ids for inflation. UpsellAdapter passes upsell_item both to its ArrayAdapter
     * superclass and to its own inflate call.
     */
    public static final class Layout
    {
        public static final int about_offers = R.layout.about_offers;
        public static final int intro_clean = R.layout.intro_clean;
        public static final int intro_shell = R.layout.intro_shell;
        public static final int license_refresh = R.layout.license_refresh;
        public static final int offer_details = R.layout.offer_details;
        public static final int offer_item = R.layout.offer_item;
        public static final int offer_list = R.layout.offer_list;
        public static final int payment_type = R.layout.payment_type;
        /**
         * Used by UpsellAdapter for every row it inflates; it must contain the upsell_item_image
         * and upsell_item_caption views.
         */
        public static final int upsell_item = R.layout.upsell_item;
        public static final int upsell_shell = R.layout.upsell_shell;
    }

    /**
     * Two more layout ids kept apart from Layout. Both groups alias R.layout, so the split is by
     * name only.
     */
    public static final class LayoutRes
    {
        public static final int pref_iab_customize = R.layout.pref_iab_customize;
        public static final int pref_refresh = R.layout.pref_refresh;
    }

    /**
     * Drawable resource ids.
     */
    public static final class DrawableRes
    {
        public static final int icon = R.drawable.icon;
        /**
         * Fallback image that bindOffer sets when Offer.getIcon returns null, which happens when
         * no asset image exists for the offer id.
         */
        public static final int icon_offer_default = R.drawable.icon_offer_default;
        public static final int notify_whatsnew = R.drawable.notify_whatsnew;
        /**
         * Returned by StoreSystem.getIconRes for the store's payment row.
         */
        public static final int payment_store_icon = R.drawable.payment_store_icon;
    }

    /**
     * Array resource ids. Each alias is the id of the whole array resource, not of its items, and
     * the items must be read through Resources.
     */
    public static final class ArrayRes
    {
        public static final int upsell_caption_array = R.array.upsell_caption_array;
        public static final int upsell_image_array = R.array.upsell_image_array;
        public static final int whatsnew_content_array = R.array.whatsnew_content_array;
        public static final int whatsnew_title_array = R.array.whatsnew_title_array;
    }

    /**
     * XML resource ids.
     */
    public static final class Xml
    {
        public static final int dream_prefs = R.xml.dream_prefs;
    }

    /**
     * Attribute sets for custom views. Each int[] lists the attribute ids of one styleable, and
     * each int after it is the position of one attribute within that array, as indexed in the
     * TypedArray returned by obtainStyledAttributes. For example, AspectLayout_aspect_ratio_width
     * is only meaningful as an index into a TypedArray obtained with AspectLayout.
     */
    public static final class Styleable
    {
        /**
         * Assigning the array shares R's array object and does not copy it, so writing into it
         * would change R.styleable.AspectLayout as well.
         */
        public static final int[] AspectLayout = R.styleable.AspectLayout;
        public static final int AspectLayout_aspect_disable_offset_horizontal = R.styleable.AspectLayout_aspect_disable_offset_horizontal;
        public static final int AspectLayout_aspect_disable_offset_vertical = R.styleable.AspectLayout_aspect_disable_offset_vertical;
        public static final int AspectLayout_aspect_ratio_height = R.styleable.AspectLayout_aspect_ratio_height;
        public static final int AspectLayout_aspect_ratio_width = R.styleable.AspectLayout_aspect_ratio_width;
        public static final int[] ForegroundImageView = R.styleable.ForegroundImageView;
        /**
         * Index constants with the android_ prefix point at framework attributes included in the
         * styleable; the others point at the app's own attributes.
         */
        public static final int ForegroundImageView_android_foreground = R.styleable.ForegroundImageView_android_foreground;
        public static final int ForegroundImageView_android_foregroundGravity = R.styleable.ForegroundImageView_android_foregroundGravity;
        public static final int ForegroundImageView_foregroundInsidePadding = R.styleable.ForegroundImageView_foregroundInsidePadding;
        public static final int[] ForegroundLinearLayout = R.styleable.ForegroundLinearLayout;
        public static final int ForegroundLinearLayout_android_foreground = R.styleable.ForegroundLinearLayout_android_foreground;
        public static final int ForegroundLinearLayout_android_foregroundGravity = R.styleable.ForegroundLinearLayout_android_foregroundGravity;
        public static final int ForegroundLinearLayout_foregroundInsidePadding = R.styleable.ForegroundLinearLayout_foregroundInsidePadding;
        public static final int[] ForegroundTextView = R.styleable.ForegroundTextView;
        public static final int ForegroundTextView_android_foreground = R.styleable.ForegroundTextView_android_foreground;
        public static final int ForegroundTextView_android_foregroundGravity = R.styleable.ForegroundTextView_android_foregroundGravity;
        public static final int ForegroundTextView_foregroundInsidePadding = R.styleable.ForegroundTextView_foregroundInsidePadding;
        public static final int[] OpenGLTextureView = R.styleable.OpenGLTextureView;
        public static final int OpenGLTextureView_config_allow_panning = R.styleable.OpenGLTextureView_config_allow_panning;
        public static final int OpenGLTextureView_config_interactive = R.styleable.OpenGLTextureView_config_interactive;
        public static final int OpenGLTextureView_config_reload_interval = R.styleable.OpenGLTextureView_config_reload_interval;
        public static final int OpenGLTextureView_config_simulation_start = R.styleable.OpenGLTextureView_config_simulation_start;
        public static final int OpenGLTextureView_config_vignette = R.styleable.OpenGLTextureView_config_vignette;
        public static final int OpenGLTextureView_file_scene = R.styleable.OpenGLTextureView_file_scene;
        public static final int OpenGLTextureView_file_settings = R.styleable.OpenGLTextureView_file_settings;
        public static final int OpenGLTextureView_shutdown_when_gone = R.styleable.OpenGLTextureView_shutdown_when_gone;
        public static final int[] TextViewLink = R.styleable.TextViewLink;
        public static final int TextViewLink_use_link_color = R.styleable.TextViewLink_use_link_color;
        public static final int[] TextViewOfferLink = R.styleable.TextViewOfferLink;
        public static final int TextViewOfferLink_offer_id = R.styleable.TextViewOfferLink_offer_id;
    }

    /**
     * Theme attribute ids. An attr id names an attribute to resolve against the current theme, not
     * a resource to load directly.
     */
    public static final class ClickAttrs
    {
        public static final int clickableItemForeground = R.attr.clickableItemForeground;
    }
}

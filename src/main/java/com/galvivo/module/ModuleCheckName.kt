/*
 * Collects string identifiers as read-only properties of one Kotlin object, reached through
 * ModuleCheckName without creating an instance. The values take three shapes: bare hyphenated
 * names starting with hive-, group and artifact pairs joined by a colon with no version, and
 * dotted names with no colon. Entries are grouped under hive module headings, and a module name
 * may be followed by the library identifiers listed under it. The properties are plain val rather
 * than const val, so Java reads them through INSTANCE getters and they cannot be annotation
 * arguments.
 */
package com.galvivo.module

// hive-sdk의 모듈 체크시 사용.
object ModuleCheckName {

    // hive-core
    val Hive_Core = "hive-core"
    /**
     * Like every hive- entry, this value is a lowercase hyphenated name with no colon or dot,
     * which sets it apart from the library identifiers further down.
     */
    val Hive_Protocol = "hive-protocol"
    val Hive_Ui = "hive-ui"
    val Hive_Plugin_Java = "hive-plugin-java"
    val Hive_Plugin_C2s = "hive-plugin-c2s"
    /**
     * Library coordinates here hold only a group and an artifact: splitting this one on its single
     * colon gives com.google.code.gson and gson, with no version segment.
     */
    val Google_Gson = "com.google.code.gson:gson"

    // hive-analytics
    val Hive_Analytics = "hive-analytics"
    val Hive_Analytics_Consent_Mode = "hive-analytics-consent-mode"
    val Hive_Analytics_Adjust = "hive-analytics-provider-adjust"
    val Adjust_Sdk = "com.adjust.sdk:adjust-android"
    /**
     * Unlike the coordinate above it, this value has dots but no colon and ends in a capitalised
     * segment, the form of a fully qualified class name.
     */
    val Adjust_Android_Signature = "com.adjust.sdk.sig.Signer"

    val Hive_Analytics_AppsFlyer = "hive-analytics-provider-appsflyer"
    val Appsflyer_Sdk = "com.appsflyer:af-android-sdk"

    val Hive_Analytics_Firebase = "hive-analytics-provider-firebase"
    val Firebase_Analytics = "com.google.firebase:firebase-analytics"

    val Hive_Analytics_Singular = "hive-analytics-provider-singular"
    val Singular_Sdk = "com.singular.sdk:singular_sdk"

    val Hive_Analytics_Airbridge = "hive-analytics-provider-airbridge"
    val Airbridge_Sdk = "io.airbridge:sdk-android"

    // hive-authv4
    val Hive_Authv4 = "hive-authv4"
    val Hive_Authv4_Device_Management = "hive-authv4-device-management"
    val Hive_Authv4_Google_Recaptcha = "hive-authv4-google-recaptcha"
    val Play_Services_Recaptcha = "com.google.android.recaptcha:recaptcha"

    val Hive_Authv4_Google_Inappupdate = "hive-authv4-google-inappupdate"
    val Google_Play_Appupdate = "com.google.android.play:app-update"

    val Hive_Authv4_Real_Name_Verification = "hive-authv4-real-name-verification"

    val Hive_Authv4_Apple_Signin = "hive-authv4-provider-apple-signin"
    val Hive_Authv4_Facebook = "hive-authv4-provider-facebook"
    val Facebook_Core = "com.facebook.android:facebook-core"
    val Facebook_Common = "com.facebook.android:facebook-common"
    val Facebook_Login = "com.facebook.android:facebook-login"
    val Facebook_Share = "com.facebook.android:facebook-share"
    val Facebook_Graphapi = "facebooksdk.graphapi"

    val Hive_Authv4_Google_Playgames = "hive-authv4-provider-google-playgames"
    val Play_Services_Gamesv2 = "com.google.android.gms:play-services-games-v2"

    val Hive_Authv4_Google_Signin = "hive-authv4-provider-google-signin"
    val Play_Services_Auth = "com.google.android.gms:play-services-auth"

    val Hive_Authv4_Hive_Membership = "hive-authv4-provider-hive-membership"
    val Hive_Authv4_Huawei = "hive-authv4-provider-huawei"
    /**
     * The part before the colon is itself a long dotted name, so splitting on the colon gives a
     * six-segment group and a one-word artifact.
     */
    val Huawei_Hwid = "com.huawei.hms.client.service.name:hwid"
    val Huawei_Agconnect_Core = "com.huawei.agconnect:agconnect-core"
    val Huawei_Hms_Game = "com.huawei.hms:game"

    val Hive_Authv4_Line = "hive-authv4-provider-line"
    val Linesdk = "com.linecorp.linesdk:linesdk"

    val Hive_Authv4_Qq = "hive-authv4-provider-qq"
    /**
     * This value and a few others, such as the graphapi, IapPlugin and sdk.iap entries, have no
     * colon, so they are not group and artifact pairs.
     */
    val Tencent_Connect_Common = "com.tencent.connect.common"

    val Hive_Authv4_Steam = "hive-authv4-provider-steam"

    val Hive_Authv4_Vk = "hive-authv4-provider-vk"
    val Vk_Core = "com.vk:android-sdk-core"

    val Hive_Authv4_Wechat = "hive-authv4-provider-wechat"
    val Tencent_Opensdk = "com.tencent.mm.opensdk:wechat-sdk-android-without-mta"

    val Hive_Authv4_Weverse = "hive-authv4-provider-weverse"

    val Hive_Authv4_X = "hive-authv4-provider-x"

    // hive-iapv4
    val Hive_Iapv4 = "hive-iapv4"
    /**
     * Submodule names extend their parent's value with a hyphenated suffix: hive-iapv4 plus
     * -repayment gives this value.
     */
    val Hive_Iapv4_Repayment = "hive-iapv4-repayment"

    val Hive_Iapv4_Amazon = "hive-iapv4-market-amazon"
    val Amazon_Appstore_Sdk = "com.amazon.device:amazon-appstore-sdk"

    val Hive_Iapv4_Google = "hive-iapv4-market-google"
    val Billing_Client = "com.android.billingclient:billing"

    val Hive_Iapv4_HiveStore = "hive-iapv4-market-hivestore"

    val Hive_Iapv4_Huawei = "hive-iapv4-market-huawei"
    val Huawei_Iap = "com.huawei.hms:iap"

    val Hive_Iapv4_Lebi = "hive-iapv4-market-lebi"

    val Hive_Iapv4_Onestore = "hive-iapv4-market-onestore"
    val Onestorecrop_Sdk = "com.onestorecorp.sdk"

    /**
     * The onestore value above is a prefix of this one, so a startsWith test for
     * hive-iapv4-market-onestore also matches hive-iapv4-market-onestore-v4.
     */
    val Hive_Iapv4_Onestorev4 = "hive-iapv4-market-onestore-v4"
    val Skplanet_Dodo_Iapplugin = "com.skplanet.dodo.IapPlugin"

    val Hive_Iapv4_Samsung = "hive-iapv4-market-samsung"
    val Samsung_Sdk_Iap = "com.samsung.android.sdk.iap"

    // hive-promotion
    val Hive_Promotion = "hive-promotion"
    val Hive_Promotion_Google_Inappreview = "hive-promotion-google-inappreview"
    val Google_Play_Review = "com.google.android.play:review"

    // hive-push
    val Hive_Push = "hive-push"
    val Hive_Push_Google_Fcm = "hive-push-google-fcm"
    val Firebase_Messaging = "com.google.firebase:firebase-messaging"

    val Hive_Push_Amazon_Adm = "hive-push-amazon-adm"

    // hive-datastore
    val Hive_Datastore = "hive-datastore"

    // hive-matchmaking
    val Hive_MatchMaking = "hive-matchmaking"

    // hive-hercules
    val Hive_Hercules = "hive-hercules"

    // other
    val Hercules_Security = "com.daldavel.security.Hercules"
    /**
     * From here to the end, every entry uses the group and artifact form and sits under the other
     * heading rather than under a hive module.
     */
    val Play_Services_Ads_Identifier = "com.google.android.gms:play-services-ads-identifier"
    val Play_Services_Analytics = "com.google.android.gms:play-services-analytics"
    val Androidx_Appcompat = "androidx.appcompat:appcompat"
    val Androidx_Cardview = "androidx.cardview:cardview"
    val Androidx_Browser = "androidx.browser:browser"
    val Androidx_Core = "androidx.core:core"
    val Androidx_Emoji2 = "androidx.emoji2:emoji2"
    val Androidx_Startup = "androidx.startup:startup-runtime"
    val Androidx_Recyclerview = "androidx.recyclerview:recyclerview"
    val Kotlinx_Coroutines_Core = "org.jetbrains.kotlinx:kotlinx-coroutines-core"
    val Kotlinx_Coroutines_Android = "org.jetbrains.kotlinx:kotlinx-coroutines-android"
    /**
     * The three lifecycle values share the androidx.lifecycle group and the -ktx suffix, and
     * differ only in the runtime, viewmodel or livedata part.
     */
    val Androidx_Lifecycle_Runtime = "androidx.lifecycle:lifecycle-runtime-ktx"
    val Androidx_Lifecycle_Viewmodel = "androidx.lifecycle:lifecycle-viewmodel-ktx"
    val Androidx_Lifecycle_Livedata = "androidx.lifecycle:lifecycle-livedata-ktx"
}

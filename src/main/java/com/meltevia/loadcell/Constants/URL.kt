/*
 * Holds the request paths the app's models call on the machine's local server, as compile-time
 * constants. Most of them are relative: the door models join them to the base address stored under
 * PI_URL and then add the query string. getBanners is a complete address and is used as it stands.
 * The door models route each reply by checking whether its methodName contains one of these paths,
 * ignoring case.
 */
package com.meltevia.loadcell.Constants

object URL {

    const val initAuth:String="/initAuth"
    const val completeAuth:String="/completeAuth"

    const val enableDoor:String="/enableDoor"
    const val doorDisable:String="/disableDoor"
    const val checkServer:String="/appCheckServer"

    const val completeSetAuth:String="/completeSetAuth"
    const val setAuth:String="/setAuth"

    const val setUserPhoneForOrder:String="/setUserForOrder"

    const val initPayment:String="/initPayment"

    const val initTransaction:String="/initTransaction"
    const val processPayment:String="/processPayment"
    const val completePayment:String="/completePayment"

    const val updateProposedJson:String="/updateProposedJson"
    const val updateOrderId:String="/updateOrderId"


    const val getOrderStatusUrl:String="/getOrderStatus"
    const val invoiceOrderUrl:String="/invoiceOrder"


    const val getTrayData:String="/getTrayData"
    const val getWalletAmt:String="/getWalletAmt"
    const val getMachineProducts:String="/getMachineProducts"

    /**
     * Like every path here except getBanners, this one starts with a slash and is appended
     * directly to PI_URL, so the /v2/ or /machine/ prefix becomes part of the request path.
     */
    const val payByCard = "/v2/payByCard"
    const val paymentEligibility = "/paymentEligibility"

    const val processOrderUrl:String="/processOrder"
    const val completeOrderUrl:String="/completeOrder"
    const val imageUrlList  = "/getImageUrl"


    const val getWeight:String="/getTrayWeight"

    const val getMachineIdURL:String="/getMachineId"
    const val getCameraIp  = "/getCameraIp"


    const val getBanners  = "https://store.example/tm/promo/banner"

    const val getAccessCodeData = "/v2/getOrderByAccessCode"

    const val getAllWeight:String="/getActiveWeights"


    /**
     * These three hold the same strings as isUpdateDone, isUpdateNeeded and doUpdate below, so a
     * contains check on either name matches the same replies.
     */
    const val isCameraUpdateDone:String="/isUpdateDone"
    const val isCameraUpdateNeeded:String="/isUpdateNeeded"
    const val doCameraUpdate:String="/doUpdate"
    const val isUpdateDone:String="/isUpdateDone"
    const val isUpdateNeeded:String="/isUpdateNeeded"
    const val doUpdate:String="/doUpdate"
    const val getAppUpgrade:String="/machine/getAppUpgrade"

    const val getAppDowngrade:String  = "/machine/getAppDowngrade"

    const val tabConfig:String="/tabConfig"
    const val statusCapture:String="/status/updateTab"
    const val captureKioskPayment:String="/juspayCapture"
    const val pingCapture:String="/status/capture"


    /**
     * A contains check on /tare also matches /tareTray replies, so a handler that tests both paths
     * has to test tareSingleTrayUrl first.
     */
    const val tareAllTrayUrl  = "/tare"
    const val tareSingleTrayUrl="/tareTray"

    const val getPaymentStatus = "/getPaymentStatus"
    const val sendPaymentUrl = "/updatePaymentGateway"
    const val setAppVersion = "/machine/setAppVersion"

    const val exitRefill = "/exitRefill"
    const val exitSettings = "/exitSettings"

    const val storedCards = "/getStoredCards"

    const val lpEligibilityUrl = "/LazyPayEligibility"
    const val lpInitiateUrl = "/initPaymentAuth"
    const val lpValidateUrl = "/completePaymentAuth"
    const val calibrateUrl = "/calibrate"

    const val checkDoorOpenUrl = "/isDoorOpen"
    const val sendpaytmTimeoutStatusUrl = "/payment/paytm/timeout"
    const val sendUpiTimeoutStatusUrl = "/payment/phonepe/timeout"

    const val startCam = "/startCam"
    const val stopCam = "/stopCam"
    const val pingCam = "/pingCam"

}

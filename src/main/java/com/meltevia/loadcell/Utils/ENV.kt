/*
 * Base API URLs; CommonUtil.getEnv picks one from stored settings, defaulting to production.
 */
package com.meltevia.loadcell.Utils

object ENV {
     const val sandbox = "https://sb-api.vendor.example"
     const val uat_production = "https://dev-api.vendor.example"
     const val production = "https://prod-api.vendor.example"
     const val pre_production = "https://pre-prod-api.vendor.example"
}

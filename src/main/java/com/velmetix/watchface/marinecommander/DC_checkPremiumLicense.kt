/*
 * Holds two flags: whether licenses were found and whether premium applies.
 */
package com.velmetix.watchface.marinecommander

data class DC_checkPremiumLicense (var is_licenses_found:Boolean , var premium:Boolean )

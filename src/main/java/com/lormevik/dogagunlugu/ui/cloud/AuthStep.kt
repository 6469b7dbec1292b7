/*
 * Names the stages of the account auth flow; the helpers here switch between RESET and LOGIN.
 */
package com.lormevik.dogagunlugu.ui.cloud

enum class AuthStep { LOGIN, REGISTER, VERIFY, FORGOT, RESET }

package com.welredor.android

/**
 * The SDK as an app sees it; [WelredorApi] holds its calls.
 */
interface WelredorSdk

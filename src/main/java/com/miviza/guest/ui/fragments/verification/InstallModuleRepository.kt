/*
 * Sends seven asynchronous requests through one shared WebService, authorising each with a "Token
 * "-prefixed value read from preferences, and reports results through success and failure lambdas
 * supplied by the caller. Every method builds its call, enqueues it, and in onResponse either
 * hands the parsed body to the success handler or, when an error body is present, maps the status
 * code to a message or a logout. Transport failures are logged and turned into the same fixed
 * internal-problems message. The methods share no state other than the service instance, and none
 * of them depends on another having run first.
 */
package com.miviza.guest.ui.fragments.verification

import android.app.Activity
import android.util.Log

import com.miviza.guest.data.Api.ApiHelper
import com.miviza.v2programmer.data.Api.WebService
import com.miviza.v2programmer.data.Api.model.battery.BatteryRequest
import com.miviza.v2programmer.data.Api.model.readModule.ReadModuleRequest
import com.miviza.v2programmer.data.Api.model.readModule.ReadModuleResponse
import com.miviza.v2programmer.data.Api.model.sync.SyncKeyRequest
import com.miviza.v2programmer.data.Api.model.sync.SyncKeyResponse
import com.miviza.v2programmer.data.Api.model.updateFirmware.UpdateFirmwareRequest
import com.miviza.v2programmer.data.Api.model.updateFirmware.UpdateFirmwareResponse
import com.miviza.v2programmer.help.Constants
import com.miviza.v2programmer.help.Preferences
import com.miviza.v2programmer.help.Utilities
import com.miviza.v2programmer.model.login.testmodule.TestModuleRequest
import com.miviza.v2programmer.model.login.testmodule.TestModuleResponse
import com.miviza.v2programmer.model.pair.PairRequest
import com.miviza.v2programmer.model.publickey.BatteryResponse
import com.miviza.v2programmer.model.publickey.PublicKeyRequest
import com.miviza.v2programmer.model.publickey.PublicKeyResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A Kotlin object, so one instance exists and mService is created the first time any member is
 * touched.
 */
object InstallModuleRepository {

    /**
     * Fetched once during object initialisation and reused by every request below, so each call
     * goes through the same service configuration.
     */
    private val mService: WebService = ApiHelper.getService()

    fun getPublicKey(
        successHandler: (PublicKeyResponse) -> Unit,
        failureHandler: (String) -> Unit,
        propertyId: Int,
        request: PublicKeyRequest,
        activity: Activity
    ) {
        // Read on every call rather than cached, so a token saved after login is picked up at
        // once; if getPrefs() returns null the template renders the text null after the prefix and
        // the request is still sent.
        val token = Preferences.getPrefs()?.getString(Constants.AUTH_TOKEN, "")
        // For a stored token abc the header argument becomes "Token abc"; propertyId and request
        // are passed through unchanged.
        val call = mService.getPublicKey("Token $token", propertyId, request)
        // enqueue returns immediately and the callback runs later, so the handlers may fire after
        // the calling screen has moved on.
        call.enqueue(object : Callback<PublicKeyResponse?> {
            override fun onResponse(
                call: Call<PublicKeyResponse?>?,
                response: Response<PublicKeyResponse?>?
            ) {
                // With Retrofit only a successful response carries a body and only an unsuccessful
                // one carries an error body, so at most one of the two branches runs; a successful
                // response without a body, such as 204, calls neither handler.
                response?.body()?.let(successHandler)
                if (response?.errorBody() != null) {
                    // 500 is checked before anything else so the server's own error text is never
                    // shown for it; the caller gets the fixed message instead.
                    if (response.code() == 500) {
                        failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                    } else if (response.code() == 401) {
                        // A 401 logs the user out through the given activity and does not call
                        // failureHandler, so the caller receives no callback for this case.
                        Utilities.logout(activity)
                    } else {
                        // The non-null assertion holds because the enclosing check already saw a
                        // non-null error body; the handler receives whatever text handleApiError
                        // extracts from it.
                        failureHandler(ApiHelper.handleApiError(response.errorBody()!!))
                    }
                }
            }

            // Reached for transport problems such as no connection, timeouts, or a body that
            // cannot be converted, not for HTTP error codes.
            override fun onFailure(call: Call<PublicKeyResponse?>?, t: Throwable?) {
                if (t != null) {
                    // The same log tag is used by every method here, so the log line alone does
                    // not say which endpoint failed.
                    Log.e("getAuth failure::", t.message ?: "")
                    failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                }
            }

        })
    }

    /**
     * Follows the same flow as getPublicKey but sends a PairRequest to getPairKey; the success
     * handler still receives a PublicKeyResponse.
     */
    fun getPairKey(
        successHandler: (PublicKeyResponse) -> Unit,
        failureHandler: (String) -> Unit,
        propertyId: Int,
        request: PairRequest,
        activity: Activity
    ) {
        val token = Preferences.getPrefs()?.getString(Constants.AUTH_TOKEN, "")
        val call = mService.getPairKey("Token $token", propertyId, request)
        call.enqueue(object : Callback<PublicKeyResponse?> {
            override fun onResponse(
                call: Call<PublicKeyResponse?>?,
                response: Response<PublicKeyResponse?>?
            ) {
                // Same rule as above: at most one of the body or error-body branches runs, and an
                // empty successful response calls neither handler.
                response?.body()?.let(successHandler)
                if (response?.errorBody() != null) {
                    if (response.code() == 500) {
                        failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                    } else if (response.code() == 401) {
                        // As in getPublicKey, an expired or rejected token ends the session and
                        // skips the failure handler.
                        Utilities.logout(activity)
                    } else {
                        failureHandler(ApiHelper.handleApiError(response.errorBody()!!))
                    }
                }
            }

            override fun onFailure(call: Call<PublicKeyResponse?>?, t: Throwable?) {
                if (t != null) {
                    Log.e("getAuth failure::", t.message ?: "")
                    failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                }
            }

        })
    }

    /**
     * Sends a TestModuleRequest and returns a TestModuleResponse, with the same 500, 401 and
     * other-error mapping as the methods above.
     */
    fun getTestKey(
        successHandler: (TestModuleResponse) -> Unit,
        failureHandler: (String) -> Unit,
        propertyId: Int,
        request: TestModuleRequest,
        activity: Activity
    ) {
        val token = Preferences.getPrefs()?.getString(Constants.AUTH_TOKEN, "")
        val call = mService.getTestKey("Token $token", propertyId, request)
        // The callback is typed to the nullable response so that a missing body reaches the
        // safe-call chain below instead of failing.
        call.enqueue(object : Callback<TestModuleResponse?> {
            override fun onResponse(
                call: Call<TestModuleResponse?>?,
                response: Response<TestModuleResponse?>?
            ) {
                response?.body()?.let(successHandler)
                if (response?.errorBody() != null) {
                    if (response.code() == 500) {
                        failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                    } else if (response.code() == 401) {
                        Utilities.logout(activity)
                    } else {
                        failureHandler(ApiHelper.handleApiError(response.errorBody()!!))
                    }
                }
            }

            override fun onFailure(call: Call<TestModuleResponse?>?, t: Throwable?) {
                if (t != null) {
                    Log.e("getAuth failure::", t.message ?: "")
                    failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                }
            }

        })
    }


    /**
     * Sends an UpdateFirmwareRequest for the property; the result arrives only through the
     * handlers, so callers must not treat a return from this method as completion.
     */
    fun updateFirmware(
        successHandler: (UpdateFirmwareResponse) -> Unit,
        failureHandler: (String) -> Unit,
        propertyId: Int,
        request: UpdateFirmwareRequest,
        activity: Activity
    ) {
        val token = Preferences.getPrefs()?.getString(Constants.AUTH_TOKEN, "")
        val call = mService.updateFirmware("Token $token", propertyId, request)
        call.enqueue(object : Callback<UpdateFirmwareResponse?> {
            override fun onResponse(
                call: Call<UpdateFirmwareResponse?>?,
                response: Response<UpdateFirmwareResponse?>?
            ) {
                // Only a parsed body counts as success; the caller gets no signal when a
                // successful response has no body.
                response?.body()?.let(successHandler)
                if (response?.errorBody() != null) {
                    if (response.code() == 500) {
                        failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                    } else if (response.code() == 401) {
                        Utilities.logout(activity)
                    } else {
                        failureHandler(ApiHelper.handleApiError(response.errorBody()!!))
                    }
                }
            }

            override fun onFailure(call: Call<UpdateFirmwareResponse?>?, t: Throwable?) {
                if (t != null) {
                    Log.e("getAuth failure::", t.message ?: "")
                    failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                }
            }

        })
    }

    /**
     * Posts a ReadModuleRequest and delivers a ReadModuleResponse, keeping the same authorisation
     * and error mapping as the other methods.
     */
    fun readModule(
        successHandler: (ReadModuleResponse) -> Unit,
        failureHandler: (String) -> Unit,
        propertyId: Int,
        request: ReadModuleRequest,
        activity: Activity
    ) {
        val token = Preferences.getPrefs()?.getString(Constants.AUTH_TOKEN, "")
        val call = mService.readModule("Token $token", propertyId, request)
        call.enqueue(object : Callback<ReadModuleResponse?> {
            override fun onResponse(
                call: Call<ReadModuleResponse?>?,
                response: Response<ReadModuleResponse?>?
            ) {
                response?.body()?.let(successHandler)
                if (response?.errorBody() != null) {
                    if (response.code() == 500) {
                        failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                    } else if (response.code() == 401) {
                        // Logout uses the activity passed in, which is why this method, like the
                        // others except addBatteryLevel, takes one.
                        Utilities.logout(activity)
                    } else {
                        failureHandler(ApiHelper.handleApiError(response.errorBody()!!))
                    }
                }
            }

            override fun onFailure(call: Call<ReadModuleResponse?>?, t: Throwable?) {
                if (t != null) {
                    Log.e("getAuth failure::", t.message ?: "")
                    failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                }
            }

        })
    }

    /**
     * Requests a sync key with a SyncKeyRequest; handling is the same as in the methods above.
     */
    fun getSyncKey(
        successHandler: (SyncKeyResponse) -> Unit,
        failureHandler: (String) -> Unit,
        propertyId: Int,
        request: SyncKeyRequest,
        activity: Activity
    ) {
        val token = Preferences.getPrefs()?.getString(Constants.AUTH_TOKEN, "")
        val call = mService.getSyncKey("Token $token", propertyId, request)
        call.enqueue(object : Callback<SyncKeyResponse?> {
            override fun onResponse(
                call: Call<SyncKeyResponse?>?,
                response: Response<SyncKeyResponse?>?
            ) {
                response?.body()?.let(successHandler)
                if (response?.errorBody() != null) {
                    if (response.code() == 500) {
                        failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                    } else if (response.code() == 401) {
                        Utilities.logout(activity)
                    } else {
                        // Any status other than 500 and 401, for example 400 or 404, reaches the
                        // failure handler with the text taken from the error body.
                        failureHandler(ApiHelper.handleApiError(response.errorBody()!!))
                    }
                }
            }

            override fun onFailure(call: Call<SyncKeyResponse?>?, t: Throwable?) {
                if (t != null) {
                    Log.e("getAuth failure::", t.message ?: "")
                    failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                }
            }

        })
    }

    /**
     * Takes a moduleId as well as propertyId and no activity, so unlike the methods above it
     * cannot log the user out.
     */
    fun addBatteryLevel(
        successHandler: (BatteryResponse) -> Unit,
        failureHandler: (String) -> Unit,
        propertyId: Int,
        moduleId: Int,
        request: BatteryRequest
    ) {
        val token = Preferences.getPrefs()?.getString(Constants.AUTH_TOKEN, "")
        // moduleId is the only extra argument given to the service; the token and propertyId are
        // passed exactly as in the other methods.
        val call = mService.addBatteryLevel("Token $token", propertyId, moduleId, request)
        call.enqueue(object : Callback<BatteryResponse?> {
            override fun onResponse(
                call: Call<BatteryResponse?>?,
                response: Response<BatteryResponse?>?
            ) {
                response?.body()?.let(successHandler)
                if (response?.errorBody() != null) {
                    // There is no 401 branch here, so an authorisation failure reaches the failure
                    // handler with the message handleApiError extracts, as 400 or 404 would.
                    if (response.code() == 500) {
                        failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                    } else {
                        failureHandler(ApiHelper.handleApiError(response.errorBody()!!))
                    }
                }
            }

            // Transport failures are reported with the same fixed message used for status 500, so
            // the caller cannot tell the two apart.
            override fun onFailure(call: Call<BatteryResponse?>?, t: Throwable?) {
                if (t != null) {
                    Log.e("getAuth failure::", t.message ?: "")
                    failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                }
            }

        })
    }
}

/*
 * Wraps six authenticated REST calls for properties, elevators, elevator modules and admin, sync
 * and test payloads, all made through one shared WebService. Each method reads the saved auth
 * token, builds a "Token " header, and enqueues the Retrofit call, so it returns at once and its
 * result arrives later in a callback. Each callback sorts the outcome the same way: a parsed body
 * goes to the success lambda; HTTP 500 and transport failures get one fixed message; HTTP 401 logs
 * the given activity out; any other error code gets text from ApiHelper.handleApiError. The object
 * keeps no state between calls except the service reference, so the methods can be called in any
 * order, but the caller must supply the property id and elevator id the server expects.
 */
package com.miviza.v2programmer.ui.fragment.elevator

import android.app.Activity
import android.util.Log
import com.miviza.guest.data.Api.ApiHelper
import com.miviza.v2programmer.data.Api.WebService
import com.miviza.v2programmer.data.Api.model.elevators.GetElevatorsResponse
import com.miviza.v2programmer.data.Api.model.elevators.admin_payload.AdminPayloadRequest
import com.miviza.v2programmer.data.Api.model.elevators.elevators_module.GetElevatorsModulesList
import com.miviza.v2programmer.data.Api.model.sync.SyncKeyRequest
import com.miviza.v2programmer.data.Api.model.sync.SyncKeyResponse
import com.miviza.v2programmer.help.Constants
import com.miviza.v2programmer.help.Preferences
import com.miviza.v2programmer.help.Utilities
import com.miviza.v2programmer.model.login.properties.PropertiesResponse
import com.miviza.v2programmer.model.login.testmodule.TestModuleRequest
import com.miviza.v2programmer.model.login.testmodule.TestModuleResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object AllElevatorsListRepository {
    /**
     * Read once, when the object is first used; all six methods share this service instance.
     */
    private val mService: WebService = ApiHelper.service

    fun getProperties(successHandler: (PropertiesResponse) -> Unit,
                      failureHandler: (String) -> Unit, activity: Activity) {
        // The token is read again on every call, so a token saved after login is used without
        // restarting; if the key is missing, the empty default makes the header just "Token ".
        val call = mService.getProperyId("Token " + Preferences.getPrefs()?.getString(Constants.AUTH_TOKEN, ""))
        call.enqueue(object : Callback<PropertiesResponse> {
            override fun onResponse(call: Call<PropertiesResponse>?, response: Response<PropertiesResponse>?) {
                // A successful response has a body and no errorBody, so only the success lambda
                // runs; a 2xx reply with an empty body runs neither lambda, and the caller gets no
                // callback.
                response?.body()?.let { successHandler(it) }
                // errorBody is set only for non-2xx codes, which is why the branches below assume
                // the call failed at the HTTP level.
                if (response?.errorBody() != null) {
                    // The checks run in order: 500 first, then 401, and every other code falls
                    // through; for example, a 404 or 400 reaches handleApiError.
                    if (response.code() == 500) {
                        failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                    } else if (response.code() == 401) {
                        //Unauthorized / Auth token is invalid.
                        Utilities.logout(activity)
                    } else {
                        // The !! cannot throw here, because the enclosing check already proved
                        // errorBody is not null.
                        failureHandler(ApiHelper.handleApiError(response.errorBody()!!))
                    }
                }
            }

            // Reached for network or I/O errors, when no HTTP response arrived; the real cause is
            // only logged, and the user sees the generic message.
            override fun onFailure(call: Call<PropertiesResponse>?, t: Throwable?) {
                // If the throwable is null, neither lambda is called.
                if (t != null) {
                    Log.e("getAuth failure::", t.message ?: "")
                    failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                }
            }
        })
    }

    /**
     * Unlike the other methods, this one takes a nullable Activity, which is passed unchanged to
     * Utilities.logout on a 401.
     */
    fun getListofAllElevators(successHandler: (GetElevatorsResponse) -> Unit,
                              failureHandler: (String) -> Unit, id: Int, activity: Activity?) {
        // The property id goes to the service method next to the header; which id the server
        // expects is decided by the caller, usually one taken from a getProperties result.
        val call = mService.getListAllElevators("Token " + Preferences.getPrefs()?.getString(Constants.AUTH_TOKEN, ""), id)
        call.enqueue(object : Callback<GetElevatorsResponse> {
            override fun onResponse(call: Call<GetElevatorsResponse>?, response: Response<GetElevatorsResponse>?) {
                // Same handling as getProperties: the success and failure lambdas are called at
                // most once, and never on a 401.
                response?.body()?.let { successHandler(it) }
                if (response?.errorBody() != null) {
                    if (response.code() == 500) {
                        failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                    } else if (response.code() == 401) {
                        //Unauthorized / Auth token is invalid.
                        Utilities.logout(activity)
                    } else {
                        failureHandler(ApiHelper.handleApiError(response.errorBody()!!))
                    }
                }
            }

            override fun onFailure(call: Call<GetElevatorsResponse>?, t: Throwable?) {
                if (t != null) {
                    Log.e("getAuth failure::", t.message ?: "")
                    failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                }
            }
        })
    }

    /**
     * This needs both the id and the elevatorId. Error handling matches the other calls.
     */
    fun getModuleListofElevators(successHandler: (GetElevatorsModulesList) -> Unit,
                                 failureHandler: (String) -> Unit, id: Int, elevatorId: Int, activity: Activity) {
        // Both ids are passed in the same order as the parameters, property id first and elevator
        // id second.
        val call = mService.getListModulesElevators("Token " + Preferences.getPrefs()?.getString(Constants.AUTH_TOKEN, ""), id, elevatorId)
        call.enqueue(object : Callback<GetElevatorsModulesList> {
            override fun onResponse(call: Call<GetElevatorsModulesList>, response: Response<GetElevatorsModulesList>?) {
                // The module list goes to successHandler unchanged; this method does no filtering
                // or sorting.
                response?.body()?.let { successHandler(it) }
                if (response?.errorBody() != null) {
                    if (response.code() == 500) {
                        failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                    } else if (response.code() == 401) {
                        //Unauthorized / Auth token is invalid.
                        Utilities.logout(activity)
                    } else {
                        failureHandler(ApiHelper.handleApiError(response.errorBody()!!))
                    }
                }
            }

            // In this method and the three below it, the Call parameter is non-nullable, unlike
            // the first two methods; the handling is otherwise the same.
            override fun onFailure(call: Call<GetElevatorsModulesList>, t: Throwable?) {
                if (t != null) {
                    Log.e("getAuth failure::", t.message ?: "")
                    failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                }
            }
        })
    }

    /**
     * Returns a SyncKeyResponse, the same type getSyncPayload returns, so both payload requests
     * can feed one success handler.
     */
    fun getAdminPayload(successHandler: (SyncKeyResponse) -> Unit,
                        failureHandler: (String) -> Unit, id: Int, elevatorId: Int, request :AdminPayloadRequest, activity: Activity) {
        // The AdminPayloadRequest is sent as the request body with the two ids; nothing in it is
        // checked here before it is sent.
        val call = mService.getAdminKeyPayloadElevator("Token " + Preferences.getPrefs()?.getString(Constants.AUTH_TOKEN, ""), id, elevatorId, request)
        call.enqueue(object : Callback<SyncKeyResponse> {
            override fun onResponse(call: Call<SyncKeyResponse>, response: Response<SyncKeyResponse>?) {
                // Any body the server returns is passed on unchanged; this method does not look
                // inside the payload.
                response?.body()?.let { successHandler(it) }
                if (response?.errorBody() != null) {
                    if (response.code() == 500) {
                        failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                    } else if (response.code() == 401) {
                        //Unauthorized / Auth token is invalid.
                        Utilities.logout(activity)
                    } else {
                        // handleApiError turns the raw error body into the message shown to the
                        // user; its wording comes from that helper.
                        failureHandler(ApiHelper.handleApiError(response.errorBody()!!))
                    }
                }
            }

            override fun onFailure(call: Call<SyncKeyResponse>, t: Throwable?) {
                if (t != null) {
                    Log.e("getAuth failure::", t.message ?: "")
                    failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                }
            }
        })
    }

    /**
     * Same shape as getAdminPayload, but sends a SyncKeyRequest to the sync endpoint.
     */
    fun getSyncPayload(successHandler: (SyncKeyResponse) -> Unit,
                       failureHandler: (String) -> Unit,id: Int, elevatorId: Int, request :SyncKeyRequest , activity: Activity) {
        // The property id and elevator id must match the elevator the request body describes;
        // nothing here checks that they do.
        val call = mService.getSyncKeyPayloadElevator("Token " + Preferences.getPrefs()?.getString(Constants.AUTH_TOKEN, ""), id, elevatorId, request)
        call.enqueue(object : Callback<SyncKeyResponse> {
            override fun onResponse(call: Call<SyncKeyResponse>, response: Response<SyncKeyResponse>?) {
                // As with every other call, the success lambda runs only when a body was parsed.
                response?.body()?.let { successHandler(it) }
                if (response?.errorBody() != null) {
                    if (response.code() == 500) {
                        failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                    } else if (response.code() == 401) {
                        //Unauthorized / Auth token is invalid.
                        Utilities.logout(activity)
                    } else {
                        failureHandler(ApiHelper.handleApiError(response.errorBody()!!))
                    }
                }
            }

            override fun onFailure(call: Call<SyncKeyResponse>, t: Throwable?) {
                if (t != null) {
                    Log.e("getAuth failure::", t.message ?: "")
                    failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                }
            }
        })
    }

    /**
     * Sends a TestModuleRequest and expects a TestModuleResponse; the error handling is the same
     * as in the other five methods.
     */
    fun getTestPayload(successHandler: (TestModuleResponse) -> Unit,
                       failureHandler: (String) -> Unit, id: Int, elevatorId: Int, request :TestModuleRequest, activity: Activity) {
        // The test endpoint is addressed by the same two ids as the sync and admin endpoints.
        val call = mService.getTestKeyPayloadElevator("Token " + Preferences.getPrefs()?.getString(Constants.AUTH_TOKEN, ""), id, elevatorId, request)
        call.enqueue(object : Callback<TestModuleResponse> {
            override fun onResponse(call: Call<TestModuleResponse>, response: Response<TestModuleResponse>?) {
                response?.body()?.let { successHandler(it) }
                if (response?.errorBody() != null) {
                    if (response.code() == 500) {
                        failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                    } else if (response.code() == 401) {
                        //Unauthorized / Auth token is invalid.
                        Utilities.logout(activity)
                    } else {
                        // Codes other than 500 and 401 reach the caller only through this parsed
                        // message.
                        failureHandler(ApiHelper.handleApiError(response.errorBody()!!))
                    }
                }
            }

            override fun onFailure(call: Call<TestModuleResponse>, t: Throwable?) {
                if (t != null) {
                    Log.e("getAuth failure::", t.message ?: "")
                    // Transport failures here show the same fixed text as an HTTP 500, so the
                    // caller cannot tell the two apart.
                    failureHandler("Oops! looks like we are having internal problems. Please try again later.")
                }
            }
        })
    }
}

/*
 * Turns each chat-screen request from the view into one RxJava call that runs on the io scheduler
 * and reports on the Android main thread to a matching resolve method of the view. Chat, room,
 * member and message calls go through ApiClientGolang. Employee lookup, uploads, file deletion,
 * notifications and the overtime, leave, claim, exceptional and business-trip lists go through
 * ApiClient. After a message is sent, deleted or pinned, a trimmed copy of the result is appended
 * to a Firebase Realtime Database under the app named secondary. All subscriptions collect in one
 * CompositeDisposable that onDestroy clears, and failures are written to PrefsHelperB's error log.
 */
package com.solroren.lm.wmsmobile.ui.chat

import android.view.View

import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientGolang
import com.solroren.lm.wmsmobile.data.model.StatusOnline
import com.solroren.lm.wmsmobile.data.model_payload.AddGroupMemberPayload
import com.solroren.lm.wmsmobile.data.model_payload.ClaimListPayload
import com.solroren.lm.wmsmobile.data.model_payload.CreateMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.CreateRoomPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteAllMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteFileChatPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteFileRoomPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteGroupMemberPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteRoomPayload
import com.solroren.lm.wmsmobile.data.model_payload.EmployeeNotInPayload
import com.solroren.lm.wmsmobile.data.model_payload.ExceptionalListPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetDirectMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.GetMemberPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.GetPinnedPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetRoomDetailPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetRoomPayload
import com.solroren.lm.wmsmobile.data.model_payload.LeaveListPayload
import com.solroren.lm.wmsmobile.data.model_payload.OvertimeListPayload
import com.solroren.lm.wmsmobile.data.model_payload.OvtRequisitionListPayload
import com.solroren.lm.wmsmobile.data.model_payload.ReadLastMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.SearchMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.SetFavoriteRoomPayload
import com.solroren.lm.wmsmobile.data.model_payload.SetMemberRolePayload
import com.solroren.lm.wmsmobile.data.model_payload.SetNotificationRoomPayload
import com.solroren.lm.wmsmobile.data.model_payload.SetPinnedMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.UpdateRoomPayload
import com.solroren.lm.wmsmobile.data.model_payload.UpdateRoomWallpaperPayload
import com.solroren.lm.wmsmobile.data.model_payload.businesstrip.BusinessTripListPayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.MemberNotInReponse
import com.solroren.lm.wmsmobile.data.model_response.businesstrip.BusinessTripListResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.AddGroupMemberResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.CreateMessageResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.CreateRoomResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.DataRoom
import com.solroren.lm.wmsmobile.data.model_response.chat.DeleteAllMessageResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.DeleteGroupMemberResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.DeleteMessageResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.DeleteRoomResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.GetDirectMessageResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.GetMediaDocumentList
import com.solroren.lm.wmsmobile.data.model_response.chat.GetMemberResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.GetMessageResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.GetRoomDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.GetRoomResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.GetTotalUnreadResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.SetFavoriteRoomResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.SetMemberRoleResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.SetNotificationRoomResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.SetPinnedMessageResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.UpdateRoomResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.UpdateRoomWallpaperResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.UploadFileResponse
import com.solroren.lm.wmsmobile.data.model_response.claim.ClaimResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ExceptionalResponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveResponse
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeResponse
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.OvtRequisitionResponse
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.firebase.FirebaseApp
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

/**
 * Each public method starts one request and returns at once, so the caller must wait for the
 * matching resolve callback to see any outcome. The view is held in a nullable var and every
 * callback goes through view?., so a null view drops results, progress changes and toasts. The
 * request itself still runs, and for message writes Firebase is still updated.
 */
class ChatPresenter(view: ChatContract.View?) : ChatContract.Presenter {
    /**
     * This composite is fed only through the disposable setter below. A new request must therefore
     * assign disposable in its onSubscribe, or onDestroy will not stop it.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Holds the subscription from the most recently subscribed call; each onSubscribe below
     * replaces it. Every subscription assigned here is also kept in compositeDisposable.
     */
    var disposable: Disposable? = null
        set(value) {
            field = value
            // When two requests overlap, the field points only at the later subscription while the
            // composite keeps both, so onDestroy still reaches each one. Assigning null clears the
            // field and adds nothing.
            value?.let { compositeDisposable.add(it) }
        }
    /**
     * Callbacks read this property when they fire, not when the request starts. Replacing or
     * nulling it therefore redirects or drops the results of requests already in flight.
     */
    var view: ChatContract.View? = view

    /**
     * Overwrites whatever is stored at path with data in one setValue call, whereas
     * firebaseStoreData appends under a new push key. FirebaseApp.getInstance("secondary") throws
     * if no app with that name has been initialized, so this must not run before that setup.
     */
    override fun firebaseOnline(data: StatusOnline, path: String) {
        val firebaseDatabase = FirebaseDatabase.getInstance(FirebaseApp.getInstance("secondary"))
        val databaseReference = firebaseDatabase.getReference(path)
        databaseReference.setValue(data)
    }

    /**
     * Appends data as a new child of path: push() creates a fresh key on the client and setValue
     * on that child writes the object. Repeated calls with the same path therefore add entries
     * rather than replace one. For example, two calls with chat/r1 leave two sibling children
     * under chat/r1, ordered by their generated keys. A null data or a null key ends the call
     * without writing anything.
     */
    private fun firebaseStoreData(data: Any?, path: String) {
        val data = data ?: return
        val firebaseDatabase = FirebaseDatabase.getInstance(FirebaseApp.getInstance("secondary"))
        val databaseReference = firebaseDatabase.getReference(path)
        val pushRef = databaseReference.push()
        val key = pushRef.key ?: return
        // child(key) addresses the same location that push() reserved, so the write lands on the
        // freshly generated key.
        val ref = databaseReference.child(key)
        ref.setValue(data)
    }


    /**
     * Disposes every subscription started by this presenter.
     */
    override fun onDestroy() {
        // clear() disposes every subscription in the composite, including the one held in the
        // field. Unlike dispose() on the composite, it leaves the composite open, so later
        // requests on this presenter can still register.
        disposable?.dispose()
        compositeDisposable.clear()
    }

    /**
     * Fetches the direct-message conversation and passes type back unchanged, so the caller's own
     * tag decides how the view treats the result. Subscribing on io and observing on the main
     * thread is what allows onNext and onError to touch the view directly; every method below uses
     * the same pattern.
     */
    override fun getDirectToMessage(payload: GetDirectMessagePayload, type : String) {
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.getDirectToMessage(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetDirectMessageResponse> {
                // onComplete is empty in every method of this class, so onNext and onError are the
                // only places the view learns about a request.
                override fun onComplete() {

                }

                // onSubscribe runs when the request is subscribed. Assigning here registers the
                // subscription with the composite through the setter, which is what lets onDestroy
                // stop it.
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetDirectMessageResponse) {
                    view?.resolveGetDirectToMessage(t, type)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getDirectToMessage: ${e.message}")
                    // The log entry holds the error, a fixed endpoint label and the payload
                    // serialized with Gson, so the payload's fields appear under the names Gson
                    // maps them to.
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/direct-to-message / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    override fun readLastMessage(payload: ReadLastMessagePayload) {
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.readLastMessage(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetMessageResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetMessageResponse) {
                    view?.resolveReadLastMessage(t)

                }

                // A failure here only writes the error log; unlike the other requests, no toast is
                // shown to the user.
                override fun onError(e: Throwable) {
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/read-last-message / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Sends a new message, then appends it to Firebase under chat/<room_id> and, when dataRoom is
     * given, under room/<id> for each member. showProgress controls both showing and dismissing
     * the progress, so the two stay paired. A null dataRoom means only the chat node is written.
     */
    override fun createMessage(payload: CreateMessagePayload, dataRoom: DataRoom?, showProgress: Boolean) {
        if (showProgress) {
            view?.showProgress("Send Message...")
        }
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.createMessage(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CreateMessageResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                // Order matters here. The view receives the full response first, then
                // notifications go out, and only afterwards are fields nulled on the same object
                // for the Firebase copy. Any reference the view kept to t will see those fields
                // become null.
                override fun onNext(t: CreateMessageResponse) {
                    if (showProgress) {
                        view?.dismissProgress()
                    }
                    view?.resolveCreateMessage(t)
                    // notif is optional; when present, each entry becomes a separate notification
                    // request through validateSendNotif.
                    t.notif?.let { validateSendNotif(it)}

                    // document, media, modules and threads are removed from the message and from
                    // its forwarded and referred messages, so they are not part of the Firebase
                    // copy. The nested messages also lose their own forwarded_message and
                    // refer_message, so at most one level of linked messages is written. For
                    // example, a reply to a forwarded message keeps its refer_message, but that
                    // message's forwarded_message becomes null.
                    t.data.document = null
                    t.data.media = null
                    t.data.modules = null
                    t.data.threads = null
                    t.data.forwarded_message?.document = null
                    t.data.forwarded_message?.media = null
                    t.data.forwarded_message?.modules = null
                    t.data.forwarded_message?.threads = null
                    t.data.forwarded_message?.forwarded_message = null
                    t.data.forwarded_message?.refer_message = null
                    t.data.refer_message?.document = null
                    t.data.refer_message?.media = null
                    t.data.refer_message?.modules = null
                    t.data.refer_message?.threads = null
                    t.data.refer_message?.forwarded_message = null
                    t.data.refer_message?.refer_message = null
                    // room_id from the request payload, not from the response, decides the chat
                    // path. The message is added as a new push child under chat/<room_id>.
                    firebaseStoreData(t.data, "chat/${payload.room_id}")
                    // dataRoom is the caller's object and is changed in place. Unlike t.data, its
                    // last_message loses its forwarded and referred messages entirely, not just
                    // one level down.
                    dataRoom?.last_message?.document = null
                    dataRoom?.last_message?.media = null
                    dataRoom?.last_message?.modules = null
                    dataRoom?.last_message?.threads = null
                    dataRoom?.last_message?.forwarded_message = null
                    dataRoom?.last_message?.refer_message = null

                    // Makes one push per member id: members [a, b, c] give three writes, to
                    // room/a, room/b and room/c, each a new child holding the whole dataRoom. Null
                    // or empty members write nothing, and a repeated id is written twice.
                    dataRoom?.let {
                        val members = it.members
                        if (!members.isNullOrEmpty()) {
                            for (id in members) {
                                firebaseStoreData(dataRoom, "room/$id")
                            }
                        }
                    }
                }

                // The progress is dismissed only if the start of the method showed it, and nothing
                // is written to Firebase on failure.
                override fun onError(e: Throwable) {
                    if (showProgress) {
                        view?.dismissProgress()
                    }
                    view?.showToast("onError createMessage: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/create / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Deletes one message and appends the server's returned message to Firebase exactly as
     * createMessage does, so listeners on the chat and room nodes pick up the change. Unlike
     * createMessage, the progress is always shown here.
     */
    override fun deleteMessage(payload : DeleteMessagePayload, dataRoom: DataRoom?) {
        view?.showProgress("Delete Message...")
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.deleteMessage(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<DeleteMessageResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: DeleteMessageResponse) {
                    view?.dismissProgress()
                    view?.resolveDeleteMessage(t)
                    // store firebase
                    t.data.document = null
                    t.data.media = null
                    t.data.modules = null
                    t.data.threads = null
                    t.data.forwarded_message?.document = null
                    t.data.forwarded_message?.media = null
                    t.data.forwarded_message?.modules = null
                    t.data.forwarded_message?.threads = null
                    t.data.forwarded_message?.forwarded_message = null
                    t.data.forwarded_message?.refer_message = null
                    t.data.refer_message?.document = null
                    t.data.refer_message?.media = null
                    t.data.refer_message?.modules = null
                    t.data.refer_message?.threads = null
                    t.data.refer_message?.forwarded_message = null
                    t.data.refer_message?.refer_message = null
                    // The trimmed response is appended under chat/<room_id> with a new push key
                    // rather than replacing the original entry, so the deletion reaches that node
                    // as a newer child.
                    firebaseStoreData(t.data, "chat/${payload.room_id}")
                    dataRoom?.last_message?.document = null
                    dataRoom?.last_message?.media = null
                    dataRoom?.last_message?.modules = null
                    dataRoom?.last_message?.threads = null
                    dataRoom?.last_message?.forwarded_message = null
                    dataRoom?.last_message?.refer_message = null
                    // Uses the same per-member fan-out as createMessage: one room/<id> push per
                    // member, and none when the list is null or empty.
                    dataRoom?.let {
                        val members = it.members
                        if (!members.isNullOrEmpty()) {
                            for (id in members) {
                                firebaseStoreData(dataRoom, "room/$id")
                            }
                        }
                    }
                }

                // On failure the view gets only the dismissed progress and a toast, and neither
                // Firebase node is touched.
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError deleteMessage: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/delete / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Clears a whole conversation on the server. Unlike deleteMessage, nothing is written to
     * Firebase; the response only goes to the view.
     */
    override fun deleteAllMessage(payload : DeleteAllMessagePayload) {
        view?.showProgress("Delete All Message...")
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.deleteAllMessage(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<DeleteAllMessageResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: DeleteAllMessageResponse) {
                    view?.dismissProgress()
                    view?.resolveDeleteAllMessage(t)
                }

                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError deleteAllMessage: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/delete-all / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * setMemberRole, deleteGroupMember and addGroupMember share one shape. Each shows a progress,
     * sends the payload, then dismisses the progress on either outcome before reporting, so the
     * progress never outlives the request.
     */
    override fun setMemberRole(payload: SetMemberRolePayload) {
        view?.showProgress("Set Member Role...")
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.setMemberRole(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SetMemberRoleResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: SetMemberRoleResponse) {
                    view?.dismissProgress()
                    view?.resolveSetMemberRole(t)
                }

                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError setMemberRole: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: member/set-role / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    override fun deleteGroupMember(payload: DeleteGroupMemberPayload) {
        view?.showProgress("Remove Member...")
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.deleteGroupMember(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<DeleteGroupMemberResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: DeleteGroupMemberResponse) {
                    view?.dismissProgress()
                    view?.resolveDeleteGroupMember(t)
                }

                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError deleteGroupMember: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: member/delete / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Adds members with the same progress pairing as setMemberRole. The response goes to the view
     * as received, and no Firebase node is written.
     */
    override fun addGroupMember(payload: AddGroupMemberPayload) {
        view?.showProgress("Adding Member...")
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.addGroupMember(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<AddGroupMemberResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: AddGroupMemberResponse) {
                    view?.dismissProgress()
                    view?.resolveAddGroupMember(t)
                }

                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError addGroupMember: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: member/add-participants / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Fetches the member list without a progress. anchor is never read here; it is handed back
     * unchanged together with the response.
     */
    override fun getGroupMember(payload: GetMemberPayload, anchor: View?) {
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.getGroupMember(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetMemberResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetMemberResponse) {
                    view?.resolveGetGroupMember(t, anchor)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getGroupMember: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: member/list / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Loads employees through ApiClient, building the payload from the stored token and customer
     * id instead of taking a payload from the caller. branch and department are passed straight
     * into it.
     */
    override fun getListEmployee(showProgress: Boolean, branch: List<String>, department: List<String>) {
        if (showProgress) {
            view?.showProgress("Get Employee...")
        }
        val token = PrefsHelperB.token
        val cusIdStr = PrefsHelperB.cusId
        // If either the stored token or the stored customer id is null, no request is made and the
        // view receives no callback.
        if (token != null && cusIdStr != null) {
            val apiService = ApiClient().apiService
            // An empty stored id becomes 0 and a numeric one is parsed, e.g. "42" gives 42. Any
            // other text makes toInt throw NumberFormatException here, on the caller's thread,
            // before any request exists.
            val cusId = if (cusIdStr == "") 0 else cusIdStr.toInt()
            val payload = EmployeeNotInPayload(token, cusId, true, branch, department, "")
            val call = apiService.employeeNotIn(payload)
            call
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<MemberNotInReponse> {
                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(t: MemberNotInReponse) {
                        if (showProgress) {
                            view?.dismissProgress()
                        }
                        view?.resolveGetListEmployee(t)
                    }

                    override fun onError(e: Throwable) {
                        if (showProgress) {
                            view?.dismissProgress()
                        }
                        view?.showToast("onError getListEmployee: ${e.message}")
                        // Only the stored customer id string is logged as the payload, not the
                        // full EmployeeNotInPayload.
                        PrefsHelperB.setErrorLogs("Error: $e / Endpoint: user/list/not-in / Payload : ${Gson().toJson(cusIdStr)}")
                    }

                })
        }
    }

    /**
     * Creates a room with paired progress. The new room is only passed to the view; nothing is
     * written to Firebase here.
     */
    override fun createRoom(payload: CreateRoomPayload) {
        view?.showProgress("Creating Room...")
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.createRoom(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CreateRoomResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CreateRoomResponse) {
                    view?.dismissProgress()
                    view?.resolveCreateRoom(t)
                }

                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError createRoom: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: rooms/create / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Lists rooms without a progress; anchor is passed back unchanged, as in getGroupMember.
     */
    override fun getRoom(payload: GetRoomPayload, anchor: View?) {
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.getRoom(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetRoomResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetRoomResponse) {
                    view?.resolveGetRoom(t, anchor)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getRoom: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: rooms/list / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Deletes a room without a progress. The result goes straight to the view, and no Firebase
     * node is updated.
     */
    override fun deleteRoom(payload: DeleteRoomPayload) {
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.deleteRoom(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<DeleteRoomResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: DeleteRoomResponse) {
                    view?.resolveDeleteRoom(t)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError deleteRoom: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: rooms/delete / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * getMessage, getMessageThread, getMessageAfter and getMessageBefore all call the same
     * getMessage endpoint with a GetMessagePayload. The payload decides what is fetched; the
     * method chosen only decides which resolve callback receives it. Their error toasts and log
     * entries are identical, so a failure message does not show which of the four ran.
     */
    override fun getMessage(payload: GetMessagePayload, type : String) {
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.getMessage(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetMessageResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetMessageResponse) {
                    view?.resolveGetMessage(t, type)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getMessage: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/list / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Routes the result to resolveGetMessageThread; the request is built exactly as in getMessage.
     */
    override fun getMessageThread(payload: GetMessagePayload, type : String) {
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.getMessage(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetMessageResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetMessageResponse) {
                    view?.resolveGetMessageThread(t, type)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getMessage: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/list / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Routes the result to resolveGetMessageAfter. Which messages come back depends on the
     * payload, not on this method.
     */
    override fun getMessageAfter(payload: GetMessagePayload, type : String) {
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.getMessage(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetMessageResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetMessageResponse) {
                    view?.resolveGetMessageAfter(t, type)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getMessage: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/list / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Routes the result to resolveGetMessageBefore, with the same endpoint and error handling as
     * the other three.
     */
    override fun getMessageBefore(payload: GetMessagePayload, type : String) {
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.getMessage(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetMessageResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetMessageResponse) {
                    view?.resolveGetMessageBefore(t, type)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getMessage: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/list / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Fetches a single message's details using SetPinnedMessagePayload and
     * SetPinnedMessageResponse. Unlike setPinnedMessage, nothing is written to Firebase.
     */
    override fun getMessageDetail(payload: SetPinnedMessagePayload) {
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.getMessageDetail(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SetPinnedMessageResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: SetPinnedMessageResponse) {
                    view?.resolveGetMessageDetail(t)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getMessageDetail: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/detail / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Loads room details without a progress and passes the response straight to
     * resolveGetRoomDetail.
     */
    override fun getRoomDetail(payload: GetRoomDetailPayload) {
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.getRoomDetail(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetRoomDetailResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetRoomDetailResponse) {
                    view?.resolveGetRoomDetail(t)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getRoomDetail: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: rooms/detail / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Uploads a chat attachment as a multipart form with three parts: the file under fileKey, the
     * stored token, and room_id. All three request bodies are built, but the lowercased extension
     * picks which one is sent.
     */
    override fun uploadFileChat(file: File, roomId: String) {
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        val fileExtension = AppInfo.getFileExtension(file)
        val fileExtensionLowercase = fileExtension.toLowerCase()
        val fileImage = RequestBody.create(
            MediaType.parse("image/*"),
            file
        )
        val filePdf = RequestBody.create(
            MediaType.parse("application/pdf"),
            file
        )
        val fileOther = RequestBody.create(
            MediaType.parse("application/*"),
            file
        )
        when (fileExtensionLowercase) {
            "jpg", "jpeg", "png" -> builder.addFormDataPart("fileKey", file.name, fileImage)
            "pdf" -> builder.addFormDataPart("fileKey", file.name, filePdf)
            else -> builder.addFormDataPart("fileKey", file.name, fileOther)
        }
        // A missing token is sent as an empty string, so the request still goes out and the server
        // decides the answer.
        builder.addFormDataPart("token", PrefsHelperB.token ?: "")
        builder.addFormDataPart("room_id", roomId)
        // The progress appears only after the form is built, and it is dismissed on both outcomes.
        view?.showProgress("Uploading File...")
        val apiService = ApiClient().apiService
        apiService.uploadFileChat(builder.build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<UploadFileResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: UploadFileResponse) {
                    view?.dismissProgress()
                    view?.resolveUploadFileChat(t)
                }

                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError uploadFileChat: ${e.message}")
                    // Only roomId is logged as the payload; the file and the token are left out of
                    // the log entry.
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/upload / Payload : ${Gson().toJson(roomId)}")
                }

            })
    }

    /**
     * Builds the same form as uploadFileChat without room_id and sends it to the uploadFileRoom
     * endpoint. Its error log entry carries no payload.
     */
    override fun uploadFileRoom(file: File) {
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        val fileExtension = AppInfo.getFileExtension(file)
        val fileExtensionLowercase = fileExtension.toLowerCase()
        val fileImage = RequestBody.create(
            MediaType.parse("image/*"),
            file
        )
        val filePdf = RequestBody.create(
            MediaType.parse("application/pdf"),
            file
        )
        val fileOther = RequestBody.create(
            MediaType.parse("application/*"),
            file
        )
        when (fileExtensionLowercase) {
            "jpg", "jpeg", "png" -> builder.addFormDataPart("fileKey", file.name, fileImage)
            "pdf" -> builder.addFormDataPart("fileKey", file.name, filePdf)
            else -> builder.addFormDataPart("fileKey", file.name, fileOther)
        }
        builder.addFormDataPart("token", PrefsHelperB.token ?: "")
        view?.showProgress("Uploading File...")
        val apiService = ApiClient().apiService
        apiService.uploadFileRoom(builder.build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<UploadFileResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: UploadFileResponse) {
                    view?.dismissProgress()
                    view?.resolveUploadFileRoom(t)
                }

                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError uploadFileRoom: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/upload-room")
                }
            })
    }

    /**
     * Removes an uploaded chat file through ApiClient without a progress. The CommonResponse goes
     * to the view unchanged.
     */
    override fun deleteFileChat(payload : DeleteFileChatPayload) {
        val apiService = ApiClient().apiService
        val call = apiService.deleteFileChat(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CommonResponse) {
                    view?.resolveDeleteFileChat(t)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError deleteFileChat: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/delete-upload / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Works like deleteFileChat but for room files, and shows a progress that is dismissed on both
     * outcomes.
     */
    override fun deleteFileRoom(payload : DeleteFileRoomPayload) {
        view?.showProgress("Deleting File...")
        val apiService = ApiClient().apiService
        val call = apiService.deleteFileRoom(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CommonResponse) {
                    view?.dismissProgress()
                    view?.resolveDeleteFileRoom(t)
                }

                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError deleteFileRoom: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/delete-upload-room / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * getThread, getMedia, getDocument, getModule, getLink and getPinned share GetPinnedPayload
     * and the anchor pass-through, each calling its own endpoint and resolve callback. getMedia
     * alone returns GetMediaDocumentList; the others return GetMessageResponse.
     */
    override fun getThread(payload : GetPinnedPayload, anchor: View?) {
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.getThread(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetMessageResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetMessageResponse) {
                    view?.resolveGetThread(t, anchor)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getThread: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/thread-list / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    override fun getMedia(payload : GetPinnedPayload, anchor: View?) {
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.getMedia(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetMediaDocumentList> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetMediaDocumentList) {
                    view?.resolveGetMedia(t, anchor)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getMedia: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/media-list / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    override fun getDocument(payload: GetPinnedPayload, anchor: View?) {
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.getDocument(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetMessageResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetMessageResponse) {
                    view?.resolveGetDocument(t, anchor)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getDocument: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/document-list / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    override fun getModule(payload: GetPinnedPayload, anchor: View?) {
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.getModule(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetMessageResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetMessageResponse) {
                    view?.resolveGetModule(t, anchor)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getModule: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/module-list / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    override fun getLink(payload: GetPinnedPayload, anchor: View?) {
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.getLink(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetMessageResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetMessageResponse) {
                    view?.resolveGetLink(t, anchor)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getLink: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/link-list / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Only reads the pinned list. Pinning itself is done by setPinnedMessage, which also writes to
     * Firebase.
     */
    override fun getPinned(payload: GetPinnedPayload, anchor: View?) {
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.getPinned(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetMessageResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetMessageResponse) {
                    view?.resolveGetPinned(t, anchor)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getPinned: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/pinned-list / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Searches messages with SearchMessagePayload. Results arrive as a GetMessageResponse, the
     * same type the message list uses, and anchor is handed back with them.
     */
    override fun searchMessage(payload: SearchMessagePayload, anchor: View?) {
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.searchMessage(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetMessageResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetMessageResponse) {
                    view?.resolveSearchMessage(t, anchor)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError searchMessage: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/search / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Pins a message, then appends the trimmed message under chat/<room_id> as createMessage does.
     * Unlike createMessage, it writes no room/<member> entries.
     */
    override fun setPinnedMessage(payload: SetPinnedMessagePayload) {
        view?.showProgress("Pin Message...")
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.setPinnedMessage(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SetPinnedMessageResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                // The view receives the response before the fields are nulled, and those changes
                // are made on that same object.
                override fun onNext(t: SetPinnedMessageResponse) {
                    view?.dismissProgress()
                    view?.resolveSetPinnedMessage(t)

                    t.data.document = null
                    t.data.media = null
                    t.data.modules = null
                    t.data.threads = null
                    t.data.forwarded_message?.document = null
                    t.data.forwarded_message?.media = null
                    t.data.forwarded_message?.modules = null
                    t.data.forwarded_message?.threads = null
                    t.data.forwarded_message?.forwarded_message = null
                    t.data.forwarded_message?.refer_message = null
                    t.data.refer_message?.document = null
                    t.data.refer_message?.media = null
                    t.data.refer_message?.modules = null
                    t.data.refer_message?.threads = null
                    t.data.refer_message?.forwarded_message = null
                    t.data.refer_message?.refer_message = null
                    firebaseStoreData(t.data, "chat/${payload.room_id}")
                }

                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError setPinnedMessage: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/pinned / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Unfollows a thread with paired progress. Although it shares SetPinnedMessagePayload with
     * pinning, it writes nothing to Firebase.
     */
    override fun unfollowThread(payload: SetPinnedMessagePayload) {
        view?.showProgress("Unfollow Thread...")
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.unfollowThread(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SetPinnedMessageResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: SetPinnedMessageResponse) {
                    view?.dismissProgress()
                    view?.resolveUnfollowThread(t)
                }

                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError unfollowThread: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/thread-unfollow / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Updates room settings with paired progress and passes anchor to resolveUpdateRoom unchanged.
     * No Firebase room entry is rewritten here.
     */
    override fun updateRoom(payload: UpdateRoomPayload, anchor: View?) {
        view?.showProgress("Updating Room...")
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.updateRoom(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<UpdateRoomResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: UpdateRoomResponse) {
                    view?.dismissProgress()
                    view?.resolveUpdateRoom(t, anchor)
                }

                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError updateRoom: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: rooms/update / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * The wallpaper update uses the same progress pairing as updateRoom but takes no anchor.
     */
    override fun updateRoomWallpaper(payload: UpdateRoomWallpaperPayload) {
        view?.showProgress("Updating Wallpaper...")
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.updateRoomWallpaper(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<UpdateRoomWallpaperResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: UpdateRoomWallpaperResponse) {
                    view?.dismissProgress()
                    view?.resolveUpdateRoomWallpaper(t)
                }

                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError updateRoomWallpaper: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: rooms/update-wallpaper / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * The notification and favourite settings run without a progress, so on failure the toast is
     * the only sign the user sees.
     */
    override fun setNotificationRoom(payload: SetNotificationRoomPayload) {
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.setNotificationRoom(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SetNotificationRoomResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: SetNotificationRoomResponse) {
                    view?.resolveSetNotificationRoom(t)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError setNotificationRoom: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: rooms/set-notification / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Follows the same pattern as setNotificationRoom, with its own payload, endpoint and
     * resolver.
     */
    override fun setFavoriteRoom(payload: SetFavoriteRoomPayload) {
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.setFavoriteRoom(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SetFavoriteRoomResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: SetFavoriteRoomResponse) {
                    view?.resolveSetFavoriteRoom(t)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError setFavoriteRoom: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: rooms/set-favorite / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Asks for the unread total with GetRoomPayload, the same payload type getRoom takes, and
     * reports it through resolveGetTotalUnread.
     */
    override fun getTotalUnread(payload: GetRoomPayload) {
        val apiService = ApiClientGolang().apiServiceGolang
        val call = apiService.getTotalUnread(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetTotalUnreadResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetTotalUnreadResponse) {
                    view?.resolveGetTotalUnread(t)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getTotalUnread: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: message/total-unread-all / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Sends one notification through ApiClient and reads the raw ResponseBody as JSON. On success
     * nothing is reported to the view; on failure a toast is shown and the payload is logged.
     */
    private fun sendNotif(payload: NotifPayload) {
        val apiService = ApiClient().apiService
        val call = apiService.sendNotif(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: ResponseBody) {
                    // ResponseBody.string() reads and consumes the body, so it can be read only
                    // once. getInt and getString throw JSONException if response_code or message
                    // is missing or cannot be read as that type.
                    val jObject = JSONObject(t.string())
                    val responseCode = jObject.getInt("response_code")
                    val message = jObject.getString("message")
                }

                override fun onError(e: Throwable) {
                    view?.showToast("SendNotif onError: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: attendance/sendNotif / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Starts one sendNotif per item, e.g. three entries give three separate requests, and an empty
     * list sends none. Each request replaces the disposable field in turn, but all of them stay in
     * the composite.
     */
    private fun validateSendNotif(dataNotif: List<NotifPayload>) {
        if (dataNotif.isNullOrEmpty()) return

        for (item in dataNotif) {
            sendNotif(item)
        }
    }

    /**
     * This and the methods below load request lists through ApiClient without a progress: overtime
     * requisition, overtime, exceptional, leave, claim and business trip. Each one passes type
     * unchanged to its resolver.
     */
    override fun getDataOvertimeReq(payload: OvtRequisitionListPayload, type: String) {
        val apiService = ApiClient().apiService
        val call = apiService.listOvtRequisition(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<OvtRequisitionResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: OvtRequisitionResponse) {
                    view?.resolveGetDataOvertimeReq(data, type)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getDataOvertimeReq: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: warrant-overtime/index / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Loads the overtime list, with the same type pass-through and error handling as
     * getDataOvertimeReq.
     */
    override fun getDataOvertime(payload: OvertimeListPayload, type: String) {
        val apiService = ApiClient().apiService
        val call = apiService.listOvertime(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<OvertimeResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: OvertimeResponse) {
                    view?.resolveGetDataOvertime(data, type)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getDataOvertime: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: overtime/index / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Loads the exceptional list through listExceptional, in the same form as the other list
     * loaders.
     */
    override fun getDataExceptional(payload: ExceptionalListPayload, type: String) {
        val apiService = ApiClient().apiService
        val call = apiService.listExceptional(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ExceptionalResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: ExceptionalResponse) {
                    view?.resolveGetDataExceptional(data, type)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getDataExceptional: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: exceptional/index / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Loads the leave list through listLeave and reports it with type through resolveGetDataLeave.
     */
    override fun getDataLeave(payload: LeaveListPayload, type: String) {
        val apiService = ApiClient().apiService
        val call = apiService.listLeave(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<LeaveResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: LeaveResponse) {
                    view?.resolveGetDataLeave(data, type)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getDataLeave: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: leave/index / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Loads the claim list through listClaim; on failure the toast and the log name the claim
     * endpoint.
     */
    override fun getDataClaim(payload: ClaimListPayload, type: String) {
        val apiService = ApiClient().apiService
        val call = apiService.listClaim(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ClaimResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: ClaimResponse) {
                    view?.resolveGetDataClaim(data, type)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getDataClaim: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: claim/index / Payload : ${Gson().toJson(payload)}")
                }
            })
    }

    /**
     * Loads the business-trip list through listBusinessTrip and passes type back unchanged to
     * resolveGetDataBusinessTrip.
     */
    override fun getDataBusinessTrip(payload: BusinessTripListPayload, type: String) {
        val apiService = ApiClient().apiService
        val call = apiService.listBusinessTrip(payload)
        call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<BusinessTripListResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(data: BusinessTripListResponse) {
                    view?.resolveGetDataBusinessTrip(data, type)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getDataBusinessTrip: ${e.message}")
                    PrefsHelperB.setErrorLogs("Error: $e / Endpoint: business-trip/index / Payload : ${Gson().toJson(payload)}")
                }
            })
    }
}

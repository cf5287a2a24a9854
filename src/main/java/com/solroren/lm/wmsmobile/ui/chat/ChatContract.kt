/*
 * Declares the contract between a chat screen and its presenter: Presenter lists the requests a
 * screen can make (rooms, messages, members, files, and leave, overtime, exceptional,
 * business-trip and claim lists), and View lists the callbacks that receive each result. Most
 * Presenter methods have a View counterpart whose name swaps the verb for "resolve" and which
 * takes the matching response type. Where a request carries a nullable viewDialog or a type
 * string, its counterpart takes the same parameter, so an implementation can hand that value on
 * unchanged with the result. Nothing in the contract fixes an order of calls apart from onDestroy.
 */
package com.solroren.lm.wmsmobile.ui.chat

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
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveResponse
import com.solroren.lm.wmsmobile.data.model_response.overtime.OvertimeResponse
import com.solroren.lm.wmsmobile.data.model_response.overtimerequisition.OvtRequisitionResponse

import java.io.File

/**
 * Both nested interfaces live under one name, so a screen usually implements ChatContract.View and
 * holds a ChatContract.Presenter.
 */
interface ChatContract {
    /**
     * Every member has an empty default body, so an implementing screen overrides only the
     * callbacks for requests it actually makes, and a result for an unoverridden callback is
     * silently dropped.
     */
    interface View {
        /**
         * Progress and toast hooks have no matching Presenter request; a View that keeps these
         * defaults shows neither a progress indicator nor a message.
         */
        fun showProgress(message: String){}
        fun dismissProgress(){}
        fun showToast(message: String){}
        fun resolveCreateRoom(response: CreateRoomResponse){}
        /**
         * The dialog parameter is written as android.view.View because the nested interface named
         * View shadows the platform class inside ChatContract. It is nullable, so a callback must
         * cope with null when no dialog was supplied.
         */
        fun resolveGetRoom(response: GetRoomResponse, viewDialog: android.view.View?){}
        fun resolveGetPinned(response: GetMessageResponse, viewDialog: android.view.View?){}
        /**
         * The type string is the same kind of value getDirectToMessage takes, letting one callback
         * serve several kinds of request.
         */
        fun resolveGetDirectToMessage(response: GetDirectMessageResponse, type: String){}
        fun resolveSearchMessage(response: GetMessageResponse, viewDialog: android.view.View?){}
        /**
         * This takes SetPinnedMessageResponse, the same type as resolveSetPinnedMessage and
         * resolveUnfollowThread, so code handling the three results tells them apart by which
         * callback fires, not by the response type.
         */
        fun resolveGetMessageDetail(response: SetPinnedMessageResponse){}
        /**
         * The plain, after, before and thread message fetches all deliver GetMessageResponse plus
         * their type string, each through its own callback so paging directions are not mixed up.
         */
        fun resolveGetMessage(response: GetMessageResponse, type: String){}
        fun resolveGetMessageAfter(response: GetMessageResponse, type: String){}
        fun resolveGetMessageBefore(response: GetMessageResponse, type: String){}
        fun resolveGetMessageThread(response: GetMessageResponse, type: String){}
        fun resolveReadLastMessage(response: GetMessageResponse){}
        fun resolveCreateMessage(response: CreateMessageResponse){}
        fun resolveGetTotalUnread(response: GetTotalUnreadResponse){}
        fun resolveDeleteMessage(response: DeleteMessageResponse){}
        fun resolveSetPinnedMessage(response: SetPinnedMessageResponse){}
        fun resolveSetFavoriteRoom(response: SetFavoriteRoomResponse){}
        fun resolveUnfollowThread(response: SetPinnedMessageResponse){}
        fun resolveGetLink(response: GetMessageResponse, viewDialog: android.view.View?){}
        /**
         * Media results arrive as GetMediaDocumentList, while the link, document, thread, pinned
         * and module lists, all requested with GetPinnedPayload, arrive as GetMessageResponse.
         */
        fun resolveGetMedia(response: GetMediaDocumentList, viewDialog: android.view.View?){}
        fun resolveGetDocument(response: GetMessageResponse, viewDialog: android.view.View?){}
        fun resolveSetMemberRole(response: SetMemberRoleResponse){}
        fun resolveGetThread(response: GetMessageResponse, viewDialog: android.view.View?){}
        fun resolveAddGroupMember(response: AddGroupMemberResponse){}
        fun resolveDeleteGroupMember(response: DeleteGroupMemberResponse){}
        fun resolveGetGroupMember(response: GetMemberResponse, viewDialog: android.view.View?){}
        fun resolveDeleteRoom(response: DeleteRoomResponse){}
        fun resolveDeleteAllMessage(response: DeleteAllMessageResponse){}
        fun resolveUpdateRoom(response: UpdateRoomResponse, viewDialog: android.view.View?){}
        fun resolveGetModule(response: GetMessageResponse, viewDialog: android.view.View?){}
        fun resolveSetNotificationRoom(response: SetNotificationRoomResponse){}
        fun resolveUploadFileChat(response: UploadFileResponse){}
        /**
         * Both file deletions, for chat and for room, return the shared CommonResponse instead of
         * a chat-specific type.
         */
        fun resolveDeleteFileChat(response: CommonResponse){}
        fun resolveUpdateRoomWallpaper(response: UpdateRoomWallpaperResponse){}
        fun resolveUploadFileRoom(response: UploadFileResponse){}
        fun resolveDeleteFileRoom(response: CommonResponse){}
        fun resolveGetRoomDetail(response: GetRoomDetailResponse){}
        /**
         * The leave, overtime, overtime requisition, exceptional, business-trip and claim lists
         * each return their own response type, with the caller's type string passed back beside
         * it.
         */
        fun resolveGetDataLeave(data: LeaveResponse, type: String){}
        fun resolveGetDataOvertime(data: OvertimeResponse, type: String){}
        fun resolveGetDataOvertimeReq(data: OvtRequisitionResponse, type: String){}
        fun resolveGetDataExceptional(data: ExceptionalResponse, type: String){}
        fun resolveGetDataBusinessTrip(data: BusinessTripListResponse, type: String){}
        fun resolveGetDataClaim(data: ClaimResponse, type: String){}
        /**
         * Receives the result of getListEmployee as MemberNotInReponse.
         */
        fun resolveGetListEmployee(response: MemberNotInReponse){}
    }

    /**
     * Every method here is abstract except getMessageDetail, so an implementation must supply all
     * the other requests.
     */
    interface Presenter {
        /**
         * firebaseOnline and onDestroy are the two Presenter methods with no matching View
         * callback; this one takes a StatusOnline value and a path string.
         */
        fun firebaseOnline(data: StatusOnline, path: String)
        fun getRoom(payload: GetRoomPayload, viewDialog: android.view.View?)
        fun getPinned(payload: GetPinnedPayload, viewDialog: android.view.View?)
        fun getDirectToMessage(payload: GetDirectMessagePayload, type: String)
        fun getMessage(payload: GetMessagePayload, type: String)
        fun getMessageAfter(payload: GetMessagePayload, type: String)
        fun getMessageBefore(payload: GetMessagePayload, type: String)
        fun getMessageThread(payload: GetMessagePayload, type: String)
        /**
         * The empty default body means that, on an implementation that does not override it, this
         * call does nothing and resolveGetMessageDetail is never reached.
         */
        fun getMessageDetail(payload: SetPinnedMessagePayload){}
        fun readLastMessage(payload: ReadLastMessagePayload)
        /**
         * The DataRoom is nullable, and isProgress is a flag passed in by the caller for each call
         * instead of being fixed by the contract.
         */
        fun createMessage(payload: CreateMessagePayload, response: DataRoom?, isProgress: Boolean)
        /**
         * Unread totals are requested with GetRoomPayload, the same payload type as getRoom, but
         * reported through resolveGetTotalUnread.
         */
        fun getTotalUnread(payload: GetRoomPayload)
        fun deleteMessage(payload: DeleteMessagePayload, response: DataRoom?)
        fun setPinnedMessage(payload: SetPinnedMessagePayload)
        fun setFavoriteRoom(payload: SetFavoriteRoomPayload)
        fun unfollowThread(payload: SetPinnedMessagePayload)
        fun searchMessage(payload: SearchMessagePayload, viewDialog: android.view.View?)
        /**
         * Links, media, documents, threads, modules and pinned messages are all requested with
         * GetPinnedPayload; only the method called decides which list is fetched.
         */
        fun getLink(payload: GetPinnedPayload, viewDialog: android.view.View?)
        fun getMedia(payload: GetPinnedPayload, viewDialog: android.view.View?)
        fun getDocument(payload: GetPinnedPayload, viewDialog: android.view.View?)
        fun setMemberRole(payload: SetMemberRolePayload)
        fun getThread(payload: GetPinnedPayload, viewDialog: android.view.View?)
        fun addGroupMember(payload: AddGroupMemberPayload)
        fun deleteGroupMember(payload: DeleteGroupMemberPayload)
        fun getGroupMember(payload: GetMemberPayload, viewDialog: android.view.View?)
        fun deleteRoom(payload: DeleteRoomPayload)
        fun deleteAllMessage(payload: DeleteAllMessagePayload)
        fun updateRoom(payload: UpdateRoomPayload, viewDialog: android.view.View?)
        fun getModule(payload: GetPinnedPayload, viewDialog: android.view.View?)
        /**
         * The only lifecycle method in the contract, meant to be called when the owning screen is
         * torn down; it takes no arguments and has no callback.
         */
        fun onDestroy()
        fun createRoom(payload: CreateRoomPayload)
        fun setNotificationRoom(payload: SetNotificationRoomPayload)
        /**
         * Chat uploads take a room id alongside the file, while uploadFileRoom takes only the
         * file; both report through a callback taking UploadFileResponse.
         */
        fun uploadFileChat(file: File, roomId: String)
        fun deleteFileChat(payload: DeleteFileChatPayload)
        fun updateRoomWallpaper(payload: UpdateRoomWallpaperPayload)
        fun uploadFileRoom(file: File)
        fun deleteFileRoom(payload: DeleteFileRoomPayload)
        fun getRoomDetail(payload: GetRoomDetailPayload)
        /**
         * These six list requests each take their own payload type plus a type string that their
         * View callbacks receive back.
         */
        fun getDataLeave(payload: LeaveListPayload, type: String)
        fun getDataOvertime(payload: OvertimeListPayload, type: String)
        fun getDataOvertimeReq(payload: OvtRequisitionListPayload, type: String)
        fun getDataExceptional(payload: ExceptionalListPayload, type: String)
        fun getDataBusinessTrip(payload: BusinessTripListPayload, type: String)
        fun getDataClaim(payload: ClaimListPayload, type: String)
        /**
         * Branch and department filters are plain string lists, and isProgress comes from the
         * caller here as it does in createMessage.
         */
        fun getListEmployee(isProgress: Boolean, branch: List<String>, department: List<String>)
    }
}

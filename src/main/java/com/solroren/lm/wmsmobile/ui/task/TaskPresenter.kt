/*
 * Drives the task screens by turning each public call into one HTTP request through
 * ApiClientGolang, ApiClient or ApiClientEmail. Each request runs on the RxJava io scheduler, and
 * its parsed response goes to a matching resolve method on the view on the Android main thread. On
 * failure a method shows a toast and passes the exception, an endpoint label and the Gson JSON of
 * its input to PrefsHelperB.setErrorLogs. Write responses can also carry email and notification
 * lists, sent on as separate requests, and Firebase data, pushed under a task/ or discussion/
 * path. Every subscription shares one Disposable field, which onDestroy disposes before dropping
 * the view.
 */
package com.solroren.lm.wmsmobile.ui.task

import com.solroren.lm.wmsmobile.data.api.ApiClient
import com.solroren.lm.wmsmobile.data.api.ApiClientEmail
import com.solroren.lm.wmsmobile.data.api.ApiClientGolang
import com.solroren.lm.wmsmobile.data.model_payload.AddActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.AddColumnPayload
import com.solroren.lm.wmsmobile.data.model_payload.AddCommentPayload
import com.solroren.lm.wmsmobile.data.model_payload.AddMemberPayload
import com.solroren.lm.wmsmobile.data.model_payload.AddProjectPayload
import com.solroren.lm.wmsmobile.data.model_payload.AddTagPayload
import com.solroren.lm.wmsmobile.data.model_payload.CollaboratorPayload
import com.solroren.lm.wmsmobile.data.model_payload.CompleteActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.CompleteMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.DataActivityFirebasePayload
import com.solroren.lm.wmsmobile.data.model_payload.DataFirebaseNewChange
import com.solroren.lm.wmsmobile.data.model_payload.DataFirebaseStore
import com.solroren.lm.wmsmobile.data.model_payload.DataFirebaseStoreNew
import com.solroren.lm.wmsmobile.data.model_payload.DeleteActivityFile
import com.solroren.lm.wmsmobile.data.model_payload.DeleteActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteColumnPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteDiscussionPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteImageProjectPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteMemberPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteProjectPayload
import com.solroren.lm.wmsmobile.data.model_payload.DuplicatePayload
import com.solroren.lm.wmsmobile.data.model_payload.EditActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.EditColumnPayload
import com.solroren.lm.wmsmobile.data.model_payload.EditMemberPayload
import com.solroren.lm.wmsmobile.data.model_payload.EditProjectPayload
import com.solroren.lm.wmsmobile.data.model_payload.FavoriteProjectPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetActivitiesPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetActivityDetailPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetCommentPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetDiscussionCountPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetDiscussionFilePayload
import com.solroren.lm.wmsmobile.data.model_payload.GetDiscussionPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetDueSoonPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetDueSoonSummaryPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetMembersPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetProjectDetailPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetProjectFilters
import com.solroren.lm.wmsmobile.data.model_payload.GetProjectPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetRoomIdPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetSuggestionTagsPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetTemplateListPayload
import com.solroren.lm.wmsmobile.data.model_payload.LikeDeleteCommentPayload
import com.solroren.lm.wmsmobile.data.model_payload.MoveActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.MoveColumnPayload
import com.solroren.lm.wmsmobile.data.model_payload.MoveSubtaskPayload
import com.solroren.lm.wmsmobile.data.model_payload.SetDiscussionPayload
import com.solroren.lm.wmsmobile.data.model_payload.SetDiscussionPinPayload
import com.solroren.lm.wmsmobile.data.model_payload.StartActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.TargetDetailPayload
import com.solroren.lm.wmsmobile.data.model_payload.TargetListPayload
import com.solroren.lm.wmsmobile.data.model_payload.TargetTaskPayload
import com.solroren.lm.wmsmobile.data.model_payload.TargetTimelinePayload
import com.solroren.lm.wmsmobile.data.model_payload.TaskDashboardPayload
import com.solroren.lm.wmsmobile.data.model_payload.TaskGoalDetailPayload
import com.solroren.lm.wmsmobile.data.model_payload.TaskGoalListPayload
import com.solroren.lm.wmsmobile.data.model_payload.TaskGoalUserPayload
import com.solroren.lm.wmsmobile.data.model_payload.TaskWorkloadPayload
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.MemberNotInReponse
import com.solroren.lm.wmsmobile.data.model_response.exceptional.EmailPayload
import com.solroren.lm.wmsmobile.data.model_response.exceptional.NotifPayload
import com.solroren.lm.wmsmobile.data.model_response.leave.LeaveUploadResponse
import com.solroren.lm.wmsmobile.data.model_response.task.AddEditActivityResponse
import com.solroren.lm.wmsmobile.data.model_response.task.CompleteMessageResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetActivitiesResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetActivityDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetCommentResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetDiscussionCountResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetDiscussionFileResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetDiscussionResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetDueSoonResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetMembersResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetProjectDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetProjectResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetRoomIdResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetSuggestionTagResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetTaskColumnResponse
import com.solroren.lm.wmsmobile.data.model_response.task.GetTemplateListResponse
import com.solroren.lm.wmsmobile.data.model_response.task.SetDiscussionResponse
import com.solroren.lm.wmsmobile.data.model_response.task.StartActivityResponse
import com.solroren.lm.wmsmobile.data.model_response.task.StoreCommentResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TargetDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TargetListResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TargetTaskResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TargetTimelineResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TaskCommonResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TaskComparisonResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TaskGoalDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TaskGoalListResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TaskGoalUserResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TaskMilestoneResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TaskSummaryResponse
import com.solroren.lm.wmsmobile.data.model_response.task.TaskWorkloadResponse
import com.solroren.lm.wmsmobile.data.model_response.task.UploadFileDiscussionResponse
import com.solroren.lm.wmsmobile.data.model_response.task.UploadImageProjectResponse
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.firebase.FirebaseApp
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

/**
 * Keeps the view as a nullable var so onDestroy can detach it. Every callback reaches the view
 * through ?., so a response that lands after detaching changes nothing on screen. The same
 * callback still logs errors, sends emails and notifications, and writes to Firebase, because none
 * of those steps depend on the view.
 */
class TaskPresenter(var view: TaskContract.View?) : TaskContract.Presenter {

    /**
     * Holds only the Disposable of the subscription that started most recently. Every onSubscribe
     * overwrites it, including the ones inside sendEmail and sendNotif. With several requests in
     * flight, onDestroy can therefore cancel only the last one to subscribe.
     */
    var disposable: Disposable? = null

    /**
     * Creates an activity through ApiClientGolang. This method shows no progress, but onError
     * still dismisses it, and onNext does not dismiss it at all. Unlike most write calls here, a
     * successful response triggers no email or notification sends. The storeData flag alone
     * decides whether the response's firebase_data is pushed to Firebase.
     */
    override fun addActivity(payload: AddActivityPayload, storeData: Boolean) {
        ApiClientGolang().apiServiceGolang.addActivity(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<AddEditActivityResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                // The view is updated before the Firebase push. For example, with storeData true
                // and a payload whose project_id is 42, firebase_data is written under a fresh
                // push key below task/42.
                override fun onNext(t: AddEditActivityResponse) {
                    view?.resolveAddActivity(t)

                    if (storeData) {
                        firebaseStoreData(t.firebase_data, "task/${payload.project_id}")
                    }
                }

                // Progress is dismissed before the toast, and the log entry is labelled
                // task-management/store-activity with the whole payload as JSON.
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError addActivity: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/store-activity / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Creates a board column. This call neither shows nor dismisses progress, sends no email or
     * notification and writes nothing to Firebase, so resolveAddColumn is its only visible effect.
     */
    override fun addColumn(payload: AddColumnPayload) {
        ApiClientGolang().apiServiceGolang.addColumn(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                // A failure only shows a toast and logs an entry, with no view callback. The view
                // is never told through a resolve method that the column was not created.
                override fun onError(e: Throwable) {
                    view?.showToast("onError addColumn: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/store-column / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CommonResponse) {
                    view?.resolveAddColumn(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Stores a comment. On success it sends any emails and notifications the server returned, then
     * updates the view, then pushes firebase_data under task/{project_id}. Unlike addActivity, no
     * flag gates the push, although firebaseStoreData itself does nothing when firebase_data is
     * null.
     */
    override fun addComment(payload: AddCommentPayload) {
        ApiClientGolang().apiServiceGolang.addComment(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<StoreCommentResponse> {
                override fun onError(e: Throwable) {
                    // progress is dismissed on failure even though this method never shows it;
                    // success leaves the indicator as it was.
                    view?.dismissProgress()
                    view?.showToast("onError addComment: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/store-comment / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                // The email and notification requests are only started here. Each finishes on its
                // own subscription, so resolveAddComment runs without waiting for them, and a
                // failed send does not undo the stored comment.
                override fun onNext(t: StoreCommentResponse) {
                    validateSendEmail(t.email)
                    validateSendNotif(t.notif)

                    view?.resolveAddComment(t)

                    firebaseStoreData(t.firebase_data, "task/${payload.project_id}")
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Uploads a file to an activity as a multipart form through ApiClient, with the file part
     * followed by token, cus_id and activity_id fields. The extension must be readable: if
     * AppInfo.getFileExtension returns null, the !! throws on the calling thread before any
     * request starts.
     */
    override fun addFileActivity(file: File, activityId: Int, projectId: Int?) {
        val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        val extension = AppInfo.getFileExtension(file)!!.toLowerCase()

        // Each body only refers to the file. okhttp reads the bytes when the chosen part is
        // written during the request, which happens on the io scheduler and not here.
        val filePhoto = RequestBody.create(MediaType.parse("image/*"), file)
        val filePdf = RequestBody.create(MediaType.parse("application/pdf"), file)
        val fileDefault = RequestBody.create(MediaType.parse("application/*"), file)

        // All three branches use the form field name fileKey and the file's own name; only the
        // declared content type differs.
        if (extension == "jpg" || extension == "jpeg" || extension == "png") {
            multipartBuilder.addFormDataPart("fileKey", file.name, filePhoto)
        } else if (extension == "pdf") {
            multipartBuilder.addFormDataPart("fileKey", file.name, filePdf)
        } else {
            multipartBuilder.addFormDataPart("fileKey", file.name, fileDefault)
        }

        // A missing token is sent as an empty token field rather than leaving the field out.
        val token = PrefsHelperB.token
        multipartBuilder.addFormDataPart("token", token ?: "")
        multipartBuilder.addFormDataPart("cus_id", PrefsHelperB.cusId)
        // The activity id goes as its decimal text, so activity 30 is sent as "30".
        multipartBuilder.addFormDataPart("activity_id", activityId.toString())

        ApiClient().apiService.addFileActivity(multipartBuilder.build()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<LeaveUploadResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                // The Firebase path comes from the projectId argument, not from the response. A
                // null projectId interpolates into the path as task/null.
                override fun onNext(t: LeaveUploadResponse) {
                    view?.resolveAddFileActivity(t)
                    firebaseStoreData(t.firebase_data, "task/${projectId}")
                }

                // Calls resolveAddFileActivity with null, so the view learns of the failure
                // through the same callback as success. Progress is not dismissed here. The logged
                // payload is Gson's JSON of one joined string, for example the quoted text "12,
                // 30" for cusId 12 and activity 30.
                override fun onError(e: Throwable) {
                    view?.showToast("onError addFileActivity: ${e.message}")
                    view?.resolveAddFileActivity(null)
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/upload-activity / Payload : " + Gson().toJson(
                            PrefsHelperB.cusId + ", " + activityId
                        )
                    )
                }

                override fun onComplete() {

                }
            })
    }

    override fun addImageProject(path: String) {
        view?.showProgress()

        // The File is built straight from the path with no existence check. okhttp opens it only
        // when the body is written, so a missing file surfaces through onError rather than here.
        val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        val file = File(path)

        val fileImage = RequestBody.create(MediaType.parse("image/*"), file)

        multipartBuilder.addFormDataPart("fileKey", file.name, fileImage)

        val token = PrefsHelperB.token
        multipartBuilder.addFormDataPart("token", token ?: "")
        multipartBuilder.addFormDataPart("cus_id", PrefsHelperB.cusId)

        ApiClient().apiService.addImageProject(multipartBuilder.build()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<UploadImageProjectResponse> {
                // The log payload is only the customer id as JSON, not the path or the token.
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError addImageProject: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/upload / Payload : " + Gson().toJson(
                            PrefsHelperB.cusId
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                // The local path is handed back with the response, so the view receives both the
                // server's reply and the path it passed in.
                override fun onNext(t: UploadImageProjectResponse) {
                    view?.dismissProgress()
                    view?.resolveAddImageProject(t, path)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Adds a project member. On success any emails and notifications in the response go out before
     * resolveAddMember runs. Nothing is pushed to Firebase, and no progress indicator is touched.
     */
    override fun addMember(payload: AddMemberPayload) {
        ApiClientGolang().apiServiceGolang.addMember(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                // A failure only shows a toast and logs the whole member payload. The view gets no
                // resolve call, so any state it changed before calling stays as it was.
                override fun onError(e: Throwable) {
                    view?.showToast("onError addMember: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/store-member / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CommonResponse) {
                    validateSendEmail(t.email)
                    validateSendNotif(t.notif)

                    view?.resolveAddMember(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Creates a project. Progress is shown for the whole request and dismissed first in both
     * onNext and onError, so the indicator is gone before the toast or the view callback runs.
     */
    override fun addProject(payload: AddProjectPayload) {
        view?.showProgress()
        ApiClientGolang().apiServiceGolang.addProject(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError addProject: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/store / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                // The response goes to the view unchanged. Creating a project triggers no email,
                // notification or Firebase write from this presenter.
                override fun onNext(t: CommonResponse) {
                    view?.dismissProgress()
                    view?.resolveAddProject(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Updates the tags of an item. The Firebase path is built from payload.id rather than from a
     * project_id field as in most writes here, so a payload with id 42 pushes under task/42.
     */
    override fun addTag(payload: AddTagPayload) {
        ApiClientGolang().apiServiceGolang.addTag(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onError(e: Throwable) {
                    view?.showToast("onError addTag: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/action-tags / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                // The view is updated before the Firebase push. firebaseStoreData skips the push
                // when the response's firebase_data is null.
                override fun onNext(t: CommonResponse) {
                    view?.resolveAddTag(t)

                    firebaseStoreData(t.firebase_data, "task/${payload.id}")
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Marks an activity complete through ApiClientGolang. No progress is shown or dismissed, even
     * on failure. On success the order is emails and notifications first, then
     * resolveCompleteActivity, then the Firebase push under task/{project_id}.
     */
    override fun completeActivity(payload: CompleteActivityPayload) {
        ApiClientGolang().apiServiceGolang.completeActivity(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<AddEditActivityResponse> {
                override fun onError(e: Throwable) {
                    view?.showToast("onError completeActivity: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/complete-activity / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                // Both send lists may be null or empty; the validate helpers return at once in
                // that case, so only the view update and the push remain.
                override fun onNext(t: AddEditActivityResponse) {
                    validateSendEmail(t.email)
                    validateSendNotif(t.notif)

                    view?.resolveCompleteActivity(t)

                    firebaseStoreData(t.firebase_data, "task/${payload.project_id}")
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Sends the completion-message request and passes the CompleteMessageResponse straight to
     * resolveCompleteMessage. It has no email, notification or Firebase step, and no progress
     * handling.
     */
    override fun completeMessage(payload: CompleteMessagePayload) {
        ApiClientGolang().apiServiceGolang.completeMessage(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CompleteMessageResponse> {
                override fun onError(e: Throwable) {
                    view?.showToast("onError completeMessage: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/complete-message / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CompleteMessageResponse) {
                    view?.resolveCompleteMessage(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Copies a task through ApiClient, with the token and ids passed as plain arguments instead of
     * a payload object. Progress is shown before the request and dismissed first in both outcomes.
     * The Firebase push uses the projectId argument, not any field of the response.
     */
    override fun copyTaskProject(token: String, taskId: Int, columnId: Int, projectId: Int, targetId: Int) {
        view?.showProgress()
        ApiClient().apiService.copyTaskProject(token, taskId, columnId, projectId, targetId).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<CommonResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                // Dismissal comes before the sends and the view update, so the indicator is
                // already gone by the time resolveCopyTaskProject runs.
                override fun onNext(t: CommonResponse) {
                    view?.dismissProgress()

                    validateSendEmail(t.email)
                    validateSendNotif(t.notif)

                    view?.resolveCopyTaskProject(t)

                    firebaseStoreData(t.firebase_data, "task/${projectId}")
                }

                // The log payload is Gson's JSON of one joined string. For example, taskId 5,
                // columnId 2, projectId 9 and targetId 1 log as the quoted text "5, 2, 9, 1"; the
                // token is left out.
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError copyTaskProject: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/copy-task-project / Payload : " + Gson().toJson(
                            "$taskId, $columnId, $projectId, $targetId"
                        )
                    )
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Deletes an activity, with progress shown before the request and dismissed first on both
     * outcomes. As with addTag, the Firebase path uses payload.id rather than a project_id field.
     */
    override fun deleteActivity(payload: DeleteActivityPayload) {
        view?.showProgress()
        ApiClientGolang().apiServiceGolang.deleteActivity(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<AddEditActivityResponse> {
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError deleteActivity: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/delete-activity / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                // Emails and notifications go out after the progress indicator is dismissed and
                // before resolveDeleteActivity, and the Firebase push comes last.
                override fun onNext(t: AddEditActivityResponse) {
                    view?.dismissProgress()

                    validateSendEmail(t.email)
                    validateSendNotif(t.notif)

                    view?.resolveDeleteActivity(t)

                    firebaseStoreData(t.firebase_data, "task/${payload.id}")
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Deletes a column. This call has no progress handling and no email, notification or Firebase
     * step, so resolveDeleteColumn is its only success effect.
     */
    override fun deleteColumn(payload: DeleteColumnPayload) {
        ApiClientGolang().apiServiceGolang.deleteColumn(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onError(e: Throwable) {
                    view?.showToast("onError deleteColumn: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/delete-column / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CommonResponse) {
                    view?.resolveDeleteColumn(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Deletes a comment using the same LikeDeleteCommentPayload type as likeComment. Of the two,
     * only deletion pushes firebase_data, under task/{project_id}.
     */
    override fun deleteComment(payload: LikeDeleteCommentPayload) {
        ApiClientGolang().apiServiceGolang.deleteComment(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onError(e: Throwable) {
                    view?.showToast("onError deleteComment: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/delete-comment / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                // No emails or notifications are sent for a deletion, unlike addComment.
                override fun onNext(t: CommonResponse) {
                    view?.resolveDeleteComment(t)

                    firebaseStoreData(t.firebase_data, "task/${payload.project_id}")
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Deletes a discussion entry. Progress is shown first and dismissed before the toast or the
     * view call on either outcome. No Firebase write follows, unlike setDiscussion, which records
     * a CREATE event.
     */
    override fun deleteDiscussion(payload: DeleteDiscussionPayload) {
        view?.showProgress()
        ApiClientGolang().apiServiceGolang.deleteDiscussion(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError deleteDiscussion: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/delete-discussion / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CommonResponse) {
                    view?.dismissProgress()
                    view?.resolveDeleteDiscussion(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Removes a file from an activity through ApiClient, with the same progress pattern as
     * deleteDiscussion. On success it also pushes firebase_data under task/{project_id}.
     */
    override fun deleteFileActivity(payload: DeleteActivityFile) {
        view?.showProgress()
        ApiClient().apiService.deleteFileActivity(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError deleteFileActivity: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/delete-activity-file / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                // The indicator is dismissed before resolveDeleteFileActivity, and the Firebase
                // push runs after the view has already been updated.
                override fun onNext(t: CommonResponse) {
                    view?.dismissProgress()
                    view?.resolveDeleteFileActivity(t)

                    firebaseStoreData(t.firebase_data, "task/${payload.project_id}")
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Deletes a discussion file, with the token and both ids passed as strings. Progress is shown
     * first and dismissed on either outcome.
     */
    override fun deleteFileDiscussion(token: String, id: String, file_id: String) {
        view?.showProgress()
        ApiClient().apiService.deleteFileDiscussion(token, id, file_id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                // The log payload joins id and file_id, for example the quoted text "8, 21"; the
                // token is not logged.
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError deleteFileDiscussion: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/delete-discussion-file / Payload : " + Gson().toJson(
                            "$id, $file_id"
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CommonResponse) {
                    view?.dismissProgress()
                    view?.resolveDeleteFileDiscussion(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Deletes a project image through ApiClient. Progress is shown first and dismissed before the
     * toast or the view call, and there is no Firebase step.
     */
    override fun deleteImageProject(payload: DeleteImageProjectPayload) {
        view?.showProgress()
        ApiClient().apiService.deleteImageProject(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError deleteImageProject: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/upload-delete / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CommonResponse) {
                    view?.dismissProgress()
                    view?.resolveDeleteImageProject(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Removes a member. Unlike addMember, the success path sends no emails or notifications and
     * only calls resolveDeleteMember.
     */
    override fun deleteMember(payload: DeleteMemberPayload) {
        ApiClientGolang().apiServiceGolang.deleteMember(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onError(e: Throwable) {
                    view?.showToast("onError deleteMember: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/delete-member / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CommonResponse) {
                    view?.resolveDeleteMember(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Deletes a project. No progress indicator is touched on either path, so any indicator the
     * caller showed stays up until the view handles the result.
     */
    override fun deleteProject(payload: DeleteProjectPayload) {
        ApiClientGolang().apiServiceGolang.deleteProject(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onError(e: Throwable) {
                    view?.showToast("onError deleteProject: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/delete / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CommonResponse) {
                    view?.resolveDeleteProject(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Duplicates an activity through ApiClient, with progress shown first and dismissed in both
     * callbacks. Its firebase_data goes through firebaseStoreDataDuplicate, which writes two
     * entries, instead of the single push the other writes use.
     */
    override fun duplicateActivity(payload: DuplicatePayload) {
        view?.showProgress()
        ApiClient().apiService.duplicateActivity(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError duplicateActivity: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/duplicate / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                // The order matches the other write calls: dismiss, send emails and notifications,
                // update the view, then write Firebase, here as the split new and change_data
                // entries.
                override fun onNext(t: CommonResponse) {
                    view?.dismissProgress()

                    validateSendEmail(t.email)
                    validateSendNotif(t.notif)

                    view?.resolveDuplicateActivity(t)

                    firebaseStoreDataDuplicate(t.firebase_data, "task/${payload.project_id}")
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Edits an activity. The storeData flag affects only the Firebase push. Email and notification
     * sends and resolveEditActivity run on every successful response.
     */
    override fun editActivity(payload: EditActivityPayload, storeData: Boolean) {
        ApiClientGolang().apiServiceGolang.editActivity(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<AddEditActivityResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                // With storeData false the server-side edit and the view update still happen, but
                // no entry is written under task/{project_id}.
                override fun onNext(t: AddEditActivityResponse) {
                    validateSendEmail(t.email)
                    validateSendNotif(t.notif)

                    view?.resolveEditActivity(t)

                    if (storeData) {
                        firebaseStoreData(t.firebase_data, "task/${payload.project_id}")
                    }
                }

                // Progress is dismissed on failure even though this method does not show it.
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError editActivity: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/edit-activity / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Renames or otherwise edits a column. The response goes straight to resolveEditColumn, and
     * failures only show a toast and log an entry.
     */
    override fun editColumn(payload: EditColumnPayload) {
        ApiClientGolang().apiServiceGolang.editColumn(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onError(e: Throwable) {
                    view?.showToast("onError editColumn: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/edit-column / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CommonResponse) {
                    view?.resolveEditColumn(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Replaces a project image through ApiClient's updateImageProject. The multipart form has the
     * same shape as in addImageProject, plus an id field. The local path is echoed back on
     * success.
     */
    override fun editImageProject(path: String, id: Int) {
        view?.showProgress()

        val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        val file = File(path)

        val fileImage = RequestBody.create(MediaType.parse("image/*"), file)

        multipartBuilder.addFormDataPart("fileKey", file.name, fileImage)

        val token = PrefsHelperB.token
        multipartBuilder.addFormDataPart("token", token ?: "")
        multipartBuilder.addFormDataPart("cus_id", PrefsHelperB.cusId)
        // The id goes as its decimal text, so 7 is sent as "7".
        multipartBuilder.addFormDataPart("id", id.toString())

        ApiClient().apiService.updateImageProject(multipartBuilder.build()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<UploadImageProjectResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: UploadImageProjectResponse) {
                    view?.dismissProgress()
                    view?.resolveEditImageProject(t, path)
                }

                // The log payload joins the customer id and the image id, for example "12, 7".
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError editImageProject: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/upload-update / Payload : " + Gson().toJson(
                            PrefsHelperB.cusId + ", " + id
                        )
                    )
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Edits a member. Progress is shown first and dismissed before the view call or the toast. No
     * emails, notifications or Firebase writes follow.
     */
    override fun editMember(payload: EditMemberPayload) {
        view?.showProgress()
        ApiClientGolang().apiServiceGolang.editMember(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError editMember: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/edit-member / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CommonResponse) {
                    view?.dismissProgress()
                    view?.resolveEditMember(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Edits a project. No progress handling is done here, and the result goes straight to
     * resolveEditProject.
     */
    override fun editProject(payload: EditProjectPayload) {
        ApiClientGolang().apiServiceGolang.editProject(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onError(e: Throwable) {
                    view?.showToast("onError editProject: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/edit / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CommonResponse) {
                    view?.resolveEditProject(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Toggles or sets the project's favourite state as the payload says. Progress covers the
     * request and is dismissed on both paths.
     */
    override fun favoriteProject(payload: FavoriteProjectPayload) {
        view?.showProgress()
        ApiClientGolang().apiServiceGolang.favoriteProject(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError favoriteProject: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/favorite / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CommonResponse) {
                    view?.dismissProgress()
                    view?.resolveFavoriteProject(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads the activities for one list. position is never sent to the server; it is only handed
     * back with the response, so the view receives the position it passed in.
     */
    override fun getActivities(payload: GetActivitiesPayload, position: Int) {
        ApiClientGolang().apiServiceGolang.getActivities(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetActivitiesResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetActivitiesResponse) {
                    view?.resolveGetActivities(t, position)
                }

                // Failure does not call resolveGetActivities, so the item at that position gets no
                // reply.
                override fun onError(e: Throwable) {
                    view?.showToast("onError getActivities: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/show-activities / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads one activity's details and passes them to resolveGetActivityDetail. Failure only shows
     * a toast and logs an entry.
     */
    override fun getActivityDetail(payload: GetActivityDetailPayload) {
        ApiClientGolang().apiServiceGolang.getActivityDetail(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetActivityDetailResponse> {
                override fun onError(e: Throwable) {
                    view?.showToast("onError getActivityDetail: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/show-activity / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetActivityDetailResponse) {
                    view?.resolveGetActivityDetail(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads the comments described by the payload. This call has no progress handling or side
     * effects besides error logging.
     */
    override fun getComment(payload: GetCommentPayload) {
        ApiClientGolang().apiServiceGolang.getComment(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetCommentResponse> {
                override fun onError(e: Throwable) {
                    view?.showToast("onError getComment: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/show-comments / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetCommentResponse) {
                    view?.resolveGetComment(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads discussion entries. The type string is not sent; it travels only from the caller to
     * resolveGetDiscussion alongside the response.
     */
    override fun getDiscussion(payload: GetDiscussionPayload, type: String) {
        ApiClientGolang().apiServiceGolang.getDiscussion(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetDiscussionResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetDiscussionResponse) {
                    view?.resolveGetDiscussion(t, type)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getDiscussion: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/get-discussion / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads the discussion count and passes it straight to resolveGetDiscussionCount.
     */
    override fun getDiscussionCount(payload: GetDiscussionCountPayload) {
        ApiClientGolang().apiServiceGolang.getDiscussionCount(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetDiscussionCountResponse> {
                override fun onError(e: Throwable) {
                    view?.showToast("onError getDiscussionCount: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/get-discussion-count / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetDiscussionCountResponse) {
                    view?.resolveGetDiscussionCount(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads discussion files. The status argument is not sent; it is only echoed to
     * resolveGetDiscussionFile.
     */
    override fun getDiscussionFile(payload: GetDiscussionFilePayload, status: String) {
        ApiClientGolang().apiServiceGolang.getDiscussionFile(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetDiscussionFileResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetDiscussionFileResponse) {
                    view?.resolveGetDiscussionFile(t, status)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getDiscussionFile: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/get-discussion-file / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads due-soon items. The result uses the same GetDueSoonResponse type as getDueSoonSummary
     * but goes to a different resolve method.
     */
    override fun getDueSoon(payload: GetDueSoonPayload) {
        ApiClientGolang().apiServiceGolang.getDueSoon(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetDueSoonResponse> {
                override fun onError(e: Throwable) {
                    view?.showToast("onError getDueSoon: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/due-soon / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetDueSoonResponse) {
                    view?.resolveGetDueSoon(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads the due-soon summary. Although its response type equals getDueSoon's, the result goes
     * to resolveGetDueSoonSummary, so the view can handle the two apart.
     */
    override fun getDueSoonSummary(payload: GetDueSoonSummaryPayload) {
        ApiClientGolang().apiServiceGolang.getDueSoonSummary(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetDueSoonResponse> {
                override fun onError(e: Throwable) {
                    view?.showToast("onError getDueSoonSummary: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/due-soon-summary / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetDueSoonResponse) {
                    view?.resolveGetDueSoonSummary(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads a goal's details. Failure dismisses progress, while success does not, so a success
     * leaves the indicator as it was.
     */
    override fun getGoalDetail(payload: TaskGoalDetailPayload) {
        ApiClientGolang().apiServiceGolang.getGoalDetail(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<TaskGoalDetailResponse> {
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError getGoalDetail: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/goal/detail / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: TaskGoalDetailResponse) {
                    view?.resolveGetGoalDetail(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads the goal list. It follows the same progress pattern as getGoalDetail: dismissal only
     * on error.
     */
    override fun getGoalList(payload: TaskGoalListPayload) {
        ApiClientGolang().apiServiceGolang.getGoalList(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<TaskGoalListResponse> {
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError getGoalList: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/goal/list / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: TaskGoalListResponse) {
                    view?.resolveGetGoalList(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads the users attached to goals. Failure dismisses progress and logs the entry under the
     * label task-management/goal/list-user.
     */
    override fun getGoalUser(payload: TaskGoalUserPayload) {
        ApiClientGolang().apiServiceGolang.getGoalUser(payload).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<TaskGoalUserResponse> {
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError getGoalUser: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/goal/list-user / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: TaskGoalUserResponse) {
                    view?.resolveGetGoalUser(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads the employee list through ApiClient.memberNotIn, using the stored token and customer
     * id. If either is null it returns with no request and no callback at all. An empty cusId is
     * sent as 0, and any other value must parse as an Int, or toInt throws before the request
     * starts. For example, "15" is sent as 15.
     */
    override fun getListEmployee() {
        val token = PrefsHelperB.token
        val cusId = PrefsHelperB.cusId

        if (token == null || cusId == null) return

        // Apart from the token and id, the call always passes true, two empty lists and an empty
        // string, so callers cannot change those arguments.
        ApiClient().apiService.memberNotIn(
            token,
            if (cusId == "") 0 else cusId.toInt(),
            true,
            emptyList(),
            emptyList(),
            ""
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<MemberNotInReponse> {
            override fun onSubscribe(d: Disposable) {
                disposable = d
            }

            override fun onNext(response: MemberNotInReponse) {
                view?.resolveGetListEmployee(response)
            }

            // Only the customer id is logged, as JSON, with the label user/list/not-in.
            override fun onError(e: Throwable) {
                view?.showToast("onError getListEmployee: ${e.message}")
                PrefsHelperB.setErrorLogs(
                    "Error: $e / Endpoint: user/list/not-in / Payload : " + Gson().toJson(cusId)
                )
            }

            override fun onComplete() {

            }
        })
    }

    /**
     * Loads the members for the payload. The response goes straight to resolveGetMembers, and
     * failures only show a toast and log an entry.
     */
    override fun getMembers(payload: GetMembersPayload) {
        ApiClientGolang().apiServiceGolang.getMembers(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetMembersResponse> {
                override fun onError(e: Throwable) {
                    view?.showToast("onError getMembers: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/members / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetMembersResponse) {
                    view?.resolveGetMembers(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads one page of projects. The payload is built here from the stored token and cusId, with
     * the same null return and empty-to-0 rule as getListEmployee, so callers pass only the
     * filter, page, optional limit and optional ids.
     */
    override fun getProject(
        showLoading: Boolean,
        filter: GetProjectFilters?,
        page: Int,
        limit: Int?,
        ids: List<Int>?
    ) {
        val token = PrefsHelperB.token
        val cusId = PrefsHelperB.cusId

        if (token == null || cusId == null) return

        // showLoading drives the view's loading indicator, a separate pair from showProgress and
        // dismissProgress. The callbacks capture the same flag, so they dismiss the indicator only
        // when this call showed it.
        if (showLoading) view?.showLoading()
        // With cusId "15", page 2 and no filter, limit or ids, the payload carries the token, 15,
        // 2 and three nulls.
        val payload = GetProjectPayload(token, if (cusId == "") 0 else cusId.toInt(), page, filter, limit, ids)
        ApiClientGolang().apiServiceGolang.getProject(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetProjectResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetProjectResponse) {
                    if (showLoading) view?.dismissLoading()
                    // The page number goes back with the response, so the view learns which page
                    // this reply answers.
                    view?.resolveGetProject(t, page)
                }

                // The whole built payload, including its token field, is serialised into the log
                // entry.
                override fun onError(e: Throwable) {
                    if (showLoading) view?.dismissLoading()
                    view?.showToast("onError getProject: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/index / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads a project's details. The status string is not sent; it only travels to
     * resolveGetProjectDetail.
     */
    override fun getProjectDetail(payload: GetProjectDetailPayload, status: String) {
        ApiClientGolang().apiServiceGolang.getProjectDetail(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetProjectDetailResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetProjectDetailResponse) {
                    view?.resolveGetProjectDetail(t, status)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError getProjectDetail: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/show / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Looks up a room id. Errors are logged with the label rooms/get-id, outside the
     * task-management labels used elsewhere.
     */
    override fun getRoomId(payload: GetRoomIdPayload) {
        ApiClientGolang().apiServiceGolang.getRoomId(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetRoomIdResponse> {
                override fun onError(e: Throwable) {
                    view?.showToast("onError getRoomId: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: rooms/get-id / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetRoomIdResponse) {
                    view?.resolveGetRoomId(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads tag suggestions and passes them to resolveGetSuggestionTag.
     */
    override fun getSuggestionTags(payload: GetSuggestionTagsPayload) {
        ApiClientGolang().apiServiceGolang.getSuggestionTags(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetSuggestionTagResponse> {
                override fun onError(e: Throwable) {
                    view?.showToast("onError getSuggestionTags: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/suggestion-tags / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetSuggestionTagResponse) {
                    view?.resolveGetSuggestionTag(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads a target's details. Failure dismisses progress, while success leaves it for the view's
     * handling.
     */
    override fun getTargetDetail(payload: TargetDetailPayload) {
        ApiClientGolang().apiServiceGolang.getTargetDetail(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<TargetDetailResponse> {
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError getTargetDetail: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/goal/target/detail / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: TargetDetailResponse) {
                    view?.resolveGetTargetDetail(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads the target list, following the same progress-on-error pattern as getTargetDetail.
     */
    override fun getTargetList(payload: TargetListPayload) {
        ApiClientGolang().apiServiceGolang.getTargetList(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<TargetListResponse> {
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError getTargetList: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/goal/target/list / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: TargetListResponse) {
                    view?.resolveGetTargetList(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads tasks for a target. position is echoed to resolveGetTargetTask without being sent.
     */
    override fun getTargetTask(payload: TargetTaskPayload, position: Int) {
        ApiClientGolang().apiServiceGolang.getTargetTask(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<TargetTaskResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: TargetTaskResponse) {
                    view?.resolveGetTargetTask(t, position)
                }

                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError getTargetTask: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/goal/target/list-task / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads a target's timeline. The response goes straight to resolveGetTargetTimeline, and only
     * the error path dismisses progress.
     */
    override fun getTargetTimeline(payload: TargetTimelinePayload) {
        ApiClientGolang().apiServiceGolang.getTargetTimeline(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<TargetTimelineResponse> {
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError getTargetTimeline: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/goal/target/list-timeline / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: TargetTimelineResponse) {
                    view?.resolveGetTargetTimeline(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads the columns of a board through ApiClient, with the token and id passed as plain
     * arguments.
     */
    override fun getTaskColumns(token: String, id: Int) {
        ApiClient().apiService.getTaskColumns(token, id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetTaskColumnResponse> {
                // The id is logged as Gson's JSON of its string form, so id 7 appears as the
                // quoted text "7".
                override fun onError(e: Throwable) {
                    view?.showToast("onError getTaskColumns: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/columns / Payload : " + Gson().toJson(
                            id.toString()
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetTaskColumnResponse) {
                    view?.resolveGetTaskColumns(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads the comparison data for the dashboard. The same payload object is passed back to
     * resolveGetTaskComparison, so the view receives the query alongside its result.
     */
    override fun getTaskComparison(payload: TaskDashboardPayload) {
        ApiClientGolang().apiServiceGolang.getTaskComparison(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<TaskComparisonResponse> {
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError getTaskSummary: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/dashboard/comparison / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: TaskComparisonResponse) {
                    view?.resolveGetTaskComparison(t, payload)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads milestone data for the dashboard. Like the comparison and summary calls, it echoes the
     * payload to the view.
     */
    override fun getTaskMilestone(payload: TaskDashboardPayload) {
        ApiClientGolang().apiServiceGolang.getTaskMilestone(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<TaskMilestoneResponse> {
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError getTaskSummary: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/dashboard/milestone / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: TaskMilestoneResponse) {
                    view?.resolveGetTaskMilestone(t, payload)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads summary data for the dashboard. The request payload comes back to the view with the
     * response.
     */
    override fun getTaskSummary(payload: TaskDashboardPayload) {
        ApiClientGolang().apiServiceGolang.getTaskSummary(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<TaskSummaryResponse> {
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError getTaskSummary: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/dashboard/summary / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: TaskSummaryResponse) {
                    view?.resolveGetTaskSummary(t, payload)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads workload data for the dashboard. Unlike the other three dashboard calls, only the
     * response reaches resolveGetTaskWorkload.
     */
    override fun getTaskWorkload(payload: TaskWorkloadPayload) {
        ApiClientGolang().apiServiceGolang.getTaskWorkload(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<TaskWorkloadResponse> {
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError getTaskSummary: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/dashboard/workload / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: TaskWorkloadResponse) {
                    view?.resolveGetTaskWorkload(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Loads the template list for the stored token. If no token is stored, the elvis return ends
     * the call before any payload or request is made.
     */
    override fun getTemplateList() {
        val token = PrefsHelperB.token ?: return

        val payload = GetTemplateListPayload(token)
        ApiClientGolang().apiServiceGolang.getTemplateList(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<GetTemplateListResponse> {
                override fun onError(e: Throwable) {
                    view?.showToast("onError getTemplateList: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/position-list / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: GetTemplateListResponse) {
                    view?.resolveGetTemplateList(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Likes a comment. Only the view is told, with no Firebase push, unlike deleteComment, which
     * shares its payload type.
     */
    override fun likeComment(payload: LikeDeleteCommentPayload) {
        ApiClientGolang().apiServiceGolang.likeComment(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onError(e: Throwable) {
                    view?.showToast("onError likeComment: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/like-comment / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CommonResponse) {
                    view?.resolveLikeComment(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Moves an activity. On success emails and notifications go out, then the TaskCommonResponse
     * reaches the view, then firebase_data is pushed under task/{project_id}.
     */
    override fun moveActivity(payload: MoveActivityPayload) {
        ApiClientGolang().apiServiceGolang.moveActivity(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<TaskCommonResponse> {
                override fun onError(e: Throwable) {
                    view?.showToast("onError moveActivity: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/move-activity / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: TaskCommonResponse) {
                    validateSendEmail(t.email)
                    validateSendNotif(t.notif)

                    view?.resolveMoveActivity(t)

                    firebaseStoreData(t.firebase_data, "task/${payload.project_id}")
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Reorders a column. The response goes straight to resolveMoveColumn, with no Firebase step.
     */
    override fun moveColumn(payload: MoveColumnPayload) {
        ApiClientGolang().apiServiceGolang.moveColumn(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onError(e: Throwable) {
                    view?.showToast("onError moveColumn: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/move-column / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CommonResponse) {
                    view?.resolveMoveColumn(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Moves a subtask. Only onError touches progress; success calls resolveMoveSubtask and nothing
     * else.
     */
    override fun moveSubtask(payload: MoveSubtaskPayload) {
        ApiClientGolang().apiServiceGolang.moveSubtask(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError moveSubtask: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/move-sub-activity / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CommonResponse) {
                    view?.resolveMoveSubtask(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Moves a task to another project through ApiClient. Progress is shown first and dismissed
     * before the sends and the view update. The Firebase push uses the projectId argument as its
     * path.
     */
    override fun moveTaskProject(
        token: String,
        taskId: Int,
        columnId: Int,
        project_name: String,
        projectId: Int
    ) {
        view?.showProgress()
        ApiClient().apiService.moveTaskProject(token, taskId, columnId, project_name, projectId).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<CommonResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CommonResponse) {
                    view?.dismissProgress()

                    validateSendEmail(t.email)
                    validateSendNotif(t.notif)

                    view?.resolveMoveTaskProject(t)

                    firebaseStoreData(t.firebase_data, "task/${projectId}")
                }

                // The log joins taskId, columnId, project_name and projectId into one string; the
                // token is left out.
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError moveTaskProject: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/move-task-project / Payload : " + Gson().toJson(
                            "$taskId, $columnId, $project_name, $projectId"
                        )
                    )
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Disposes only the Disposable stored last, then detaches the view. Other requests still
     * running keep going: their callbacks find view null and skip every view call, but still log,
     * send emails and notifications, and write to Firebase.
     */
    override fun onDestroy() {
        disposable?.dispose()
        view = null
    }

    /**
     * Posts a discussion message. On success it first records a CREATE event through
     * setDiscussionFirebase, then sends notifications but not emails, then passes the response and
     * the type string to the view. The projectId string is used only to build the discussion/
     * path.
     */
    override fun setDiscussion(payload: SetDiscussionPayload, type: String, projectId: String) {
        ApiClientGolang().apiServiceGolang.setDiscussion(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<SetDiscussionResponse> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: SetDiscussionResponse) {
                    setDiscussionFirebase(t, projectId)
                    validateSendNotif(t.notif)

                    view?.resolveSetDiscussion(t, type)
                }

                override fun onError(e: Throwable) {
                    view?.showToast("onError setDiscussion: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/set-discussion / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Pins or unpins a discussion entry as the payload says. Progress covers the request, and both
     * callbacks dismiss it first.
     */
    override fun setDiscussionPin(payload: SetDiscussionPinPayload) {
        view?.showProgress()
        ApiClientGolang().apiServiceGolang.setDiscussionPin(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError setDiscussionPin: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/set-discussion-pinned / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CommonResponse) {
                    view?.dismissProgress()
                    view?.resolveSetDiscussionPin(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Shares a discussion file through ApiClient. On success emails and notifications are started
     * before the indicator is dismissed and the view is told.
     */
    override fun shareFileDiscussion(token: String, id: Int, targetId: Int, userId: Int) {
        view?.showProgress()
        ApiClient().apiService.shareFileDiscussion(token, id, targetId, userId).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<CommonResponse> {
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError shareFileDiscussion: ${e.message}")
                    // The log joins id, targetId and userId into one string, such as "4, 9, 15".
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/share-discussion-file / Payload : " + Gson().toJson(
                            "$id, $targetId, $userId"
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CommonResponse) {
                    validateSendEmail(t.email)
                    validateSendNotif(t.notif)

                    view?.dismissProgress()
                    view?.resolveShareFileDiscussion(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Starts an activity. The StartActivityResponse goes straight to the view, with no sends or
     * Firebase write, even though completeActivity does both.
     */
    override fun startActivity(payload: StartActivityPayload) {
        ApiClientGolang().apiServiceGolang.startActivity(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<StartActivityResponse> {
                override fun onError(e: Throwable) {
                    view?.showToast("onError startActivity: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/start-activity / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: StartActivityResponse) {
                    view?.resolveStartActivity(t)
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Updates collaborators. Success sends emails and notifications, updates the view, then pushes
     * firebase_data under task/{project_id}. Failure dismisses progress even though this method
     * does not show it.
     */
    override fun updateCollaborator(payload: CollaboratorPayload) {
        ApiClientGolang().apiServiceGolang.updateCollaborator(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<CommonResponse> {
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError updateCollaborator: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/action-collaborator / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: CommonResponse) {
                    validateSendEmail(t.email)
                    validateSendNotif(t.notif)

                    view?.resolveUpdateCollaborator(t)

                    firebaseStoreData(t.firebase_data, "task/${payload.project_id}")
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Uploads a file to a discussion. It first runs TaskContract.Presenter's default
     * uploadFileDiscussion, then shows progress. It picks the content type by extension exactly as
     * addFileActivity does and sends the form through ApiClient.
     */
    override fun uploadFileDiscussion(file: File, id: Int, parentId: Int?) {
        super.uploadFileDiscussion(file, id, parentId)

        view?.showProgress()

        val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // A null extension makes the !! throw after the super call and showProgress have already
        // run, so the indicator stays up with no callback to dismiss it.
        val extension = AppInfo.getFileExtension(file)!!.toLowerCase()

        val filePhoto = RequestBody.create(MediaType.parse("image/*"), file)
        val filePdf = RequestBody.create(MediaType.parse("application/pdf"), file)
        val fileDefault = RequestBody.create(MediaType.parse("application/*"), file)

        if (extension == "jpg" || extension == "jpeg" || extension == "png") {
            multipartBuilder.addFormDataPart("fileKey", file.name, filePhoto)
        } else if (extension == "pdf") {
            multipartBuilder.addFormDataPart("fileKey", file.name, filePdf)
        } else {
            multipartBuilder.addFormDataPart("fileKey", file.name, fileDefault)
        }

        // Unlike addFileActivity, this form has no cus_id field, only token, id and an optional
        // parent_id.
        val token = PrefsHelperB.token
        multipartBuilder.addFormDataPart("token", token ?: "")
        multipartBuilder.addFormDataPart("id", id.toString())
        // A null parentId leaves the parent_id field out entirely; parentId 3 sends "3".
        if (parentId != null) multipartBuilder.addFormDataPart("parent_id", parentId.toString())

        ApiClient().apiService.uploadFileDiscussion(multipartBuilder.build()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<UploadFileDiscussionResponse> {
                override fun onError(e: Throwable) {
                    view?.dismissProgress()
                    view?.showToast("onError uploadFileDiscussion: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: task-management/upload-discussion-file / Payload : " + Gson().toJson(
                            id.toString()
                        )
                    )
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                // Emails and notifications are started before the indicator is dismissed and
                // resolveUploadFileDiscussion runs.
                override fun onNext(t: UploadFileDiscussionResponse) {
                    validateSendEmail(t.email)
                    validateSendNotif(t.notif)

                    view?.dismissProgress()
                    view?.resolveUploadFileDiscussion(t)
                }

                override fun onComplete() {

                }
            })
    }

    private fun addActivityFirebase(payload: AddActivityPayload, t: AddEditActivityResponse) {
        val dataActivityFirebase = DataActivityFirebasePayload()

        dataActivityFirebase.code = t.code
        dataActivityFirebase.id = t.id

        dataActivityFirebase.column_id = payload.column_id
        dataActivityFirebase.type = "NEW"
        dataActivityFirebase.account_id = 0
        dataActivityFirebase.title = ""
        dataActivityFirebase.dueDate = null
        dataActivityFirebase.priority = ""
        dataActivityFirebase.complete = false
        dataActivityFirebase.total_comment = 0
        dataActivityFirebase.total_file = 0
        dataActivityFirebase.histories = emptyList()
        dataActivityFirebase.attachment = emptyList()

        val firebaseStore = DataFirebaseStore(dataActivityFirebase, "task/${payload.project_id}")

        firebaseStore(firebaseStore, dataActivityFirebase.type)
    }

    private fun completeActivityFirebase(payload: CompleteActivityPayload) {
        val dataActivityFirebase = DataActivityFirebasePayload()
        dataActivityFirebase.id = payload.activity_id

        dataActivityFirebase.column_id = payload.column_id
        dataActivityFirebase.type = "CHANGE_DATA"
        dataActivityFirebase.complete = payload.complete != "N"
        dataActivityFirebase.account_id = payload.assignee

        dataActivityFirebase.title = payload.title
        dataActivityFirebase.description = payload.description
        dataActivityFirebase.dueDate = listOf(payload.due_date)

        dataActivityFirebase.priority = when (payload.priority) {
            1 -> "High"
            2 -> "Medium"
            3 -> "Low"
            else -> ""
        }

        val firebaseStore = DataFirebaseStore(dataActivityFirebase, "task/${payload.project_id}")

        firebaseStore(firebaseStore, dataActivityFirebase.type)
    }

    private fun deleteActivityFirebase(payload: DeleteActivityPayload) {
        val dataActivityFirebase = DataActivityFirebasePayload()
        dataActivityFirebase.id = payload.activity_id

        dataActivityFirebase.column_id = payload.column_id
        dataActivityFirebase.type = "DELETE"

        val firebaseStore = DataFirebaseStore(dataActivityFirebase, "task/${payload.id}")

        firebaseStore(firebaseStore, dataActivityFirebase.type)
    }

    private fun editActivityFirebase(payload: EditActivityPayload, t: AddEditActivityResponse) {
        val dataActivityFirebase = DataActivityFirebasePayload()
        dataActivityFirebase.id = payload.activity_id

        dataActivityFirebase.column_id = payload.id
        dataActivityFirebase.type = "CHANGE_DATA"
        dataActivityFirebase.complete = payload.complete != "N"
        dataActivityFirebase.account_id = payload.assignee

        dataActivityFirebase.assignee = payload.assignee
        dataActivityFirebase.assignee_name = payload.assignee_name
        dataActivityFirebase.assignee_photo = payload.assignee_photo
        dataActivityFirebase.title = payload.title
        dataActivityFirebase.dueDate = listOf(payload.start_date, payload.due_date)
        dataActivityFirebase.desc = payload.description
        dataActivityFirebase.description = payload.description
        dataActivityFirebase.created_at = payload.created_at

        dataActivityFirebase.priority = when (payload.priority) {
            1 -> "High"
            2 -> "Medium"
            3 -> "Low"
            else -> ""
        }

        val firebaseStore = DataFirebaseStore(dataActivityFirebase, "task/${payload.project_id}")

        val json = Gson().toJson(firebaseStore)

        firebaseStore(firebaseStore, dataActivityFirebase.type)
    }

    private fun moveActivityFirebase(payload: MoveActivityPayload, t: TaskCommonResponse) {
        val dataActivityFirebase = DataActivityFirebasePayload()
        dataActivityFirebase.id = payload.activity_id

        dataActivityFirebase.column_id = payload.column_id
        dataActivityFirebase.activities = payload.activities
        dataActivityFirebase.type = "MOVEMENT"

        val firebaseStore = DataFirebaseStore(dataActivityFirebase, "task/${payload.project_id}")

        firebaseStore(firebaseStore, dataActivityFirebase.type)
    }

    /**
     * Builds a minimal Firebase record for a newly created discussion entry, holding only the
     * response's id and the type CREATE, and hands it to firebaseStore.
     */
    private fun setDiscussionFirebase(t: SetDiscussionResponse, projectId: String) {
        val payload = DataActivityFirebasePayload()
        payload.id = t.id

        payload.type = "CREATE"

        // Discussion events go under discussion/{projectId}, apart from the task/ paths the
        // activity writes use; projectId "42" gives discussion/42.
        val firebaseStore = DataFirebaseStore(payload, "discussion/${projectId}")

        // The type argument is null here.
        firebaseStore(firebaseStore, null)
    }

    // Always parses into DataFirebaseNewChange, whatever T is.
    private inline fun <reified T> Gson.fromJson(json: String) = fromJson<DataFirebaseNewChange>(json, object : TypeToken<DataFirebaseNewChange>() {}.type)

    /**
     * Sends the record to the server through ApiClient's firebaseStore call instead of writing
     * with the Firebase SDK. Responses go to a TaskPresenterFirebaseStoreObserver built with the
     * payload and this presenter.
     */
    private fun firebaseStore(payload: DataFirebaseStore, type: String?) {
        ApiClient().apiService.firebaseStore(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(TaskPresenterFirebaseStoreObserver(payload, this))
    }

    /**
     * Appends data as a new child of path in the database of the Firebase app named "secondary".
     * Null data writes nothing. Each call adds a separate entry rather than overwriting earlier
     * ones, so two pushes to task/42 leave two children.
     */
    private fun firebaseStoreData(data: Any?, path: String) {
        if (data != null) {
            // FirebaseApp.getInstance throws IllegalStateException when no app named "secondary"
            // has been initialised, so that app must be set up before any write response arrives.
            val secondApp = FirebaseApp.getInstance("secondary")
            val firebaseDatabase = FirebaseDatabase.getInstance(secondApp)

            val reference = firebaseDatabase.getReference(path)
            // push() creates a unique key based on the current time, so entries under the same
            // path sort in the order they were written.
            val key = reference.push().key

            if (key != null) {
                // setValue is started with no completion listener, so a rejected or failed write
                // is not reported to the view or to the error log.
                reference.child(key).setValue(data)
            }
        }
    }

    // Writes the "new" part and the "change_data" part as two separate entries.
    private fun firebaseStoreDataDuplicate(data: Any?, path: String) {
        // Needs the same "secondary" FirebaseApp as firebaseStoreData and throws in the same way
        // if it is missing.
        val secondApp = FirebaseApp.getInstance("secondary")
        val firebaseDatabase = FirebaseDatabase.getInstance(secondApp)

        val reference = firebaseDatabase.getReference(path)
        // Serialises data to JSON and parses it back with the Gson extension above, so any object
        // whose JSON has new and change_data fields can be split into those two parts.
        val jsonData = Gson().toJson(data)?.let { Gson().fromJson<DataFirebaseNewChange>(it) }

        // The first push key is created before the second, so the new entry sorts ahead of the
        // change_data entry under the path.
        var key = reference.push().key
        if (key != null) {
            reference.child(key).setValue(jsonData?.new)
        }

        // A second push gives a different key, so the two parts land as sibling entries rather
        // than one overwriting the other.
        key = reference.push().key
        if (key != null) {
            reference.child(key).setValue(jsonData?.change_data)
        }
    }

    private fun firebaseStoreNew(data: Any?, path: String) {
        val payload = DataFirebaseStoreNew(data, path)
        ApiClient().apiService.firebaseStoreNew(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(TaskPresenterFirebaseStoreNewObserver(data, path, this))
    }

    private fun firebaseStoreNewData(data: Any?, path: String) {
        val json = Gson().toJson(data)?.let { Gson().fromJson<DataFirebaseNewChange>(it) }

        val payload = DataFirebaseStoreNew(json?.new, path)
        ApiClient().apiService.firebaseStoreAny(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(TaskPresenterFirebaseStoreNewDataObserver(data, path, this))
    }

    private fun firebaseStoreChangeData(data: Any?, path: String) {
        val json = Gson().toJson(data)?.let { Gson().fromJson<DataFirebaseNewChange>(it) }

        val payload = DataFirebaseStoreNew(json?.change_data, path)
        ApiClient().apiService.firebaseStoreAny(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(TaskPresenterFirebaseStoreChangeDataObserver(data, path, this))
    }


    /**
     * Posts one email payload through ApiClientEmail. Success makes no view call. Failure shows a
     * toast and logs the payload with the label send-mail. Its onSubscribe replaces the shared
     * disposable, so after an email send the field no longer points at the request whose response
     * asked for the email.
     */
    private fun sendEmail(payload: EmailPayload) {
        ApiClientEmail().apiServiceEmail.sendEmail(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: ResponseBody) {
                    val response = org.json.JSONObject(t.string())

                    val status = response.getInt("response_code")
                    val message = response.getString("message")
                }

                override fun onError(e: Throwable) {
                    view?.showToast("Send Email onError: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: send-mail / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onComplete() {

                }
            })
    }

    /**
     * Posts one notification payload through ApiClient. Success makes no view call, and failure
     * shows a toast and logs with the label attendance/sendNotif. Like sendEmail, it overwrites
     * the shared disposable when it subscribes.
     */
    private fun sendNotif(payload: NotifPayload) {
        ApiClient().apiService.sendNotif(payload).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: ResponseBody) {
                    val response = org.json.JSONObject(t.string())

                    val status = response.getInt("response_code")
                    val message = response.getString("message")
                }

                override fun onError(e: Throwable) {
                    view?.showToast("SendNotif onError: ${e.message}")
                    PrefsHelperB.setErrorLogs(
                        "Error: $e / Endpoint: attendance/sendNotif / Payload : " + Gson().toJson(
                            payload
                        )
                    )
                }

                override fun onComplete() {

                }
            })
    }


    /**
     * Returns at once for a null or empty list; otherwise it starts one sendEmail request per
     * entry without waiting for any of them. A list of three payloads starts three requests
     * running in parallel, each taking over the shared disposable in turn.
     */
    private fun validateSendEmail(dataEmail: List<EmailPayload>?) {
        if (dataEmail.isNullOrEmpty()) return

        for (item in dataEmail) {
            sendEmail(item)
        }
    }

    /**
     * Same rule as validateSendEmail for notifications: null or empty does nothing, and each entry
     * becomes its own sendNotif request.
     */
    private fun validateSendNotif(dataNotif: List<NotifPayload>?) {
        if (dataNotif.isNullOrEmpty()) return

        for (item in dataNotif) {
            sendNotif(item)
        }
    }
}

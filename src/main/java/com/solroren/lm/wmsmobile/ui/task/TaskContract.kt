/*
 * Declares the contract between task screens and the code that serves them: a View that shows
 * loading state and receives each server result, and a Presenter that takes the requests. Requests
 * go in through Presenter methods, most of them taking one payload object. Results come back
 * through View methods named resolve plus the operation, each taking a response type. Several
 * pairs carry one extra value with the same name and type on both sides (column, favorite, status,
 * type, path, position), so a View can match a result to its request. Every View method has an
 * empty default body, while the Presenter mixes required methods with empty defaults, and
 * onDestroy is always required.
 */
package com.solroren.lm.wmsmobile.ui.task

import com.solroren.lm.wmsmobile.data.model_payload.AddActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.AddColumnPayload
import com.solroren.lm.wmsmobile.data.model_payload.AddCommentPayload
import com.solroren.lm.wmsmobile.data.model_payload.AddMemberPayload
import com.solroren.lm.wmsmobile.data.model_payload.AddProjectPayload
import com.solroren.lm.wmsmobile.data.model_payload.AddTagPayload
import com.solroren.lm.wmsmobile.data.model_payload.CollaboratorPayload
import com.solroren.lm.wmsmobile.data.model_payload.CompleteActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.CompleteMessagePayload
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
import com.solroren.lm.wmsmobile.data.model_payload.GetRoomIdPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetSuggestionTagsPayload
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

import java.io.File

/**
 * Holds no members besides the two nested interfaces, so implementers refer to TaskContract.View
 * and TaskContract.Presenter.
 */
interface TaskContract {

    /**
     * Every method here has an empty body, so a class implementing View overrides only the
     * callbacks its screen uses. A callback that is not overridden still compiles and does nothing
     * when called, so a screen that forgets one gets no error, just no update.
     */
    interface View {
        /**
         * showLoading pairs with dismissLoading and showProgress with dismissProgress. Nothing
         * here links the two pairs, so a caller that opens one must close that same one.
         */
        fun showLoading() {}
        fun showProgress() {}
        fun dismissProgress() {}
        fun dismissLoading() {}
        /**
         * Takes a non-null String, so a caller holding a nullable message must supply a fallback
         * before calling.
         */
        fun showToast(message: String) {}

        //for task activity
        fun resolveAddActivity(response: AddEditActivityResponse) {}

        /**
         * The column Int arrives beside the response and has the same name and type as the column
         * argument of Presenter.getActivities. A screen that loads several columns can use it to
         * place each result.
         */
        fun resolveGetActivities(response: GetActivitiesResponse, column: Int) {}

        /**
         * Answers Presenter.getTaskColumns, which has an empty default there; if a Presenter keeps
         * that default, the request does nothing and this callback gets nothing from it.
         */
        fun resolveGetTaskColumns(response: GetTaskColumnResponse) {}

        fun resolveGetActivityDetail(response: GetActivityDetailResponse) {}

        /**
         * Adding, deleting, editing and moving columns all resolve with the plain CommonResponse.
         * The response type alone does not tell which column operation finished; the separate
         * callback does.
         */
        fun resolveAddColumn(response: CommonResponse) {}

        fun resolveDeleteColumn(response: CommonResponse) {}

        fun resolveAddComment(response: StoreCommentResponse) {}

        fun resolveGetComment(response: GetCommentResponse) {}

        /**
         * Like and delete share LikeDeleteCommentPayload on the Presenter side, but they come back
         * through separate callbacks, so the callback is what tells them apart.
         */
        fun resolveLikeComment(response: CommonResponse) {}

        fun resolveDeleteComment(response: CommonResponse) {}

        /**
         * Complete, delete and edit of an activity share AddEditActivityResponse with
         * resolveAddActivity, so the same handling of that response can serve all four.
         */
        fun resolveCompleteActivity(response: AddEditActivityResponse) {}

        fun resolveEditColumn(response: CommonResponse) {}

        fun resolveMoveActivity(response: TaskCommonResponse) {}

        fun resolveDeleteActivity(response: AddEditActivityResponse) {}

        fun resolveStartActivity(response: StartActivityResponse) {}

        /**
         * resolveGetDueSoon and resolveGetDueSoonSummary both take GetDueSoonResponse, although
         * the requests use different payloads. A View tells them apart by which callback is
         * invoked, not by the type.
         */
        fun resolveGetDueSoon(response: GetDueSoonResponse) {}

        fun resolveGetDueSoonSummary(response: GetDueSoonResponse) {}

        fun resolveCompleteMessage(response: CompleteMessageResponse) {}

        fun resolveMoveColumn(response: CommonResponse) {}

        fun resolveMoveSubtask(response: CommonResponse) {}

        fun resolveEditActivity(response: AddEditActivityResponse) {}

        /**
         * The only callback whose response is nullable, and it reuses LeaveUploadResponse; an
         * override must handle null before reading any field.
         */
        fun resolveAddFileActivity(response: LeaveUploadResponse?) {}

        fun resolveDuplicateActivity(response: CommonResponse) {}

        fun resolveDeleteFileActivity(response: CommonResponse) {}

        fun resolveGetMembers(response: GetMembersResponse) {}

        fun resolveAddMember(response: CommonResponse) {}

        fun resolveEditMember(response: CommonResponse) {}

        fun resolveDeleteMember(response: CommonResponse) {}

        fun resolveAddProject(response: CommonResponse) {}

        /**
         * favorite has the same name and type as the favorite argument of Presenter.getProject, so
         * a screen can route lists fetched with different favorite values.
         */
        fun resolveGetProject(response: GetProjectResponse, favorite: Int) {}

        /**
         * status mirrors the status String taken by Presenter.getProjectDetail.
         */
        fun resolveGetProjectDetail(response: GetProjectDetailResponse, status: String) {}

        fun resolveDeleteProject(response: CommonResponse) {}

        fun resolveGetListEmployee(response: MemberNotInReponse) {}

        fun resolveEditProject(response: CommonResponse) {}

        fun resolveFavoriteProject(response: CommonResponse) {}

        fun resolveGetTemplateList(response: GetTemplateListResponse) {}

        fun resolveGetTaskWorkload(response: TaskWorkloadResponse) {}

        /**
         * Comparison, summary and milestone each receive a TaskDashboardPayload beside the
         * response. This is the same type their Presenter methods take, so the screen can see
         * which dashboard query a result belongs to.
         */
        fun resolveGetTaskComparison(
            response: TaskComparisonResponse,
            payload: TaskDashboardPayload
        ) {
        }

        fun resolveGetTaskSummary(
            response: TaskSummaryResponse,
            payload: TaskDashboardPayload
        ) {
        }

        fun resolveGetTaskMilestone(
            response: TaskMilestoneResponse,
            payload: TaskDashboardPayload
        ) {
        }

        fun resolveUpdateCollaborator(response: CommonResponse) {}

        /**
         * path matches the path String given to Presenter.addImageProject. resolveEditImageProject
         * gets the same response and path pair for edits, but not the project id.
         */
        fun resolveAddImageProject(
            response: UploadImageProjectResponse,
            path: String
        ) {
        }

        fun resolveDeleteImageProject(response: CommonResponse) {}

        fun resolveEditImageProject(response: UploadImageProjectResponse, path: String) {}

        fun resolveMoveTaskProject(response: CommonResponse) {}

        fun resolveCopyTaskProject(response: CommonResponse) {}

        fun resolveGetSuggestionTag(response: GetSuggestionTagResponse) {}

        fun resolveAddTag(response: CommonResponse) {}

        fun resolveGetGoalList(response: TaskGoalListResponse) {}

        fun resolveGetGoalDetail(response: TaskGoalDetailResponse) {}

        fun resolveGetGoalUser(response: TaskGoalUserResponse) {}

        /**
         * type mirrors the type String of Presenter.getDiscussion; resolveSetDiscussion carries
         * the type of setDiscussion in the same way.
         */
        fun resolveGetDiscussion(response: GetDiscussionResponse, type: String) {}

        fun resolveDeleteDiscussion(response: CommonResponse) {}

        fun resolveSetDiscussion(response: SetDiscussionResponse, type: String) {}

        fun resolveSetDiscussionPin(response: CommonResponse) {}

        /**
         * status mirrors the status String taken by Presenter.getDiscussionFile.
         */
        fun resolveGetDiscussionFile(response: GetDiscussionFileResponse, status: String) {}

        fun resolveUploadFileDiscussion(response: UploadFileDiscussionResponse) {}

        fun resolveDeleteFileDiscussion(response: CommonResponse) {}

        fun resolveShareFileDiscussion(response: CommonResponse) {}

        fun resolveGetDiscussionCount(response: GetDiscussionCountResponse) {}

        fun resolveGetTargetList(response: TargetListResponse) {}

        fun resolveGetTargetDetail(response: TargetDetailResponse) {}

        fun resolveGetTargetTimeline(response: TargetTimelineResponse) {}

        /**
         * position mirrors the position Int given to Presenter.getTargetTask, so a list screen can
         * apply the result to one row.
         */
        fun resolveGetTargetTask(response: TargetTaskResponse, position: Int) {}

        fun resolveGetRoomId(response: GetRoomIdResponse) {}

    }

    /**
     * Methods without a body must be written by every Presenter. Methods with an empty body may be
     * skipped: getTaskColumns, startActivity, the dashboard calls, the goal calls, the target
     * calls, the discussion file and count calls, moveTaskProject, copyTaskProject and getRoomId.
     * A skipped method does nothing when called.
     */
    interface Presenter {
        /**
         * sendFirebase is a Boolean passed beside the payload. editActivity takes the same flag,
         * so both add and edit leave that choice to the caller on each call.
         */
        fun addActivity(payload: AddActivityPayload, sendFirebase: Boolean)
        fun getActivities(payload: GetActivitiesPayload, column: Int)
        /**
         * Takes a raw token and id rather than a payload object. moveTaskProject, copyTaskProject,
         * deleteFileDiscussion and shareFileDiscussion work the same way.
         */
        fun getTaskColumns(token: String, id: Int) {}
        fun getActivityDetail(payload: GetActivityDetailPayload)
        fun addColumn(payload: AddColumnPayload)
        fun deleteColumn(payload: DeleteColumnPayload)
        fun addComment(payload: AddCommentPayload)
        fun getComment(payload: GetCommentPayload)
        fun likeComment(payload: LikeDeleteCommentPayload)
        fun deleteComment(payload: LikeDeleteCommentPayload)
        fun completeActivity(payload: CompleteActivityPayload)
        fun editColumn(payload: EditColumnPayload)
        fun moveActivity(payload: MoveActivityPayload)
        fun deleteActivity(payload: DeleteActivityPayload)
        /**
         * Unlike its neighbours, this method has an empty default body. A Presenter that does not
         * override it ignores the request.
         */
        fun startActivity(payload: StartActivityPayload) {

        }
        fun getDueSoon(payload: GetDueSoonPayload)
        fun getDueSoonSummary(payload: GetDueSoonSummaryPayload)
        fun completeMessage(payload: CompleteMessagePayload)
        fun moveColumn(payload: MoveColumnPayload)
        fun moveSubtask(payload: MoveSubtaskPayload)
        fun editActivity(payload: EditActivityPayload, sendFirebase: Boolean)
        /**
         * Takes the File directly with the activity id. projectId is nullable, so implementations
         * must cope with a call that names no project.
         */
        fun addFileActivity(file: File, activityId: Int, projectId: Int?)
        fun duplicateActivity(payload: DuplicatePayload)
        fun deleteFileActivity(payload: DeleteActivityFile)
        fun getMembers(payload: GetMembersPayload)
        fun addMember(payload: AddMemberPayload)
        fun editMember(payload: EditMemberPayload)
        fun deleteMember(payload: DeleteMemberPayload)
        fun addProject(payload: AddProjectPayload)
        /**
         * tag and favorite are required, while filter, limit and ids may be null. favorite is the
         * same Int that resolveGetProject receives.
         */
        fun getProject(
            tag: Boolean,
            filter: GetProjectFilters?,
            favorite: Int,
            limit: Int?,
            ids: List<Int>?
        )

        fun getProjectDetail(payload: GetProjectDetailPayload, status: String)
        fun deleteProject(payload: DeleteProjectPayload)
        /**
         * getListEmployee and getTemplateList take no arguments, so anything that scopes those
         * requests must come from the implementation's own state.
         */
        fun getListEmployee()
        fun editProject(payload: EditProjectPayload)
        fun favoriteProject(payload: FavoriteProjectPayload)
        fun getTemplateList()
        fun getTaskWorkload(payload: TaskWorkloadPayload) {}
        fun getTaskComparison(payload: TaskDashboardPayload) {}
        fun getTaskSummary(payload: TaskDashboardPayload) {}
        fun getTaskMilestone(payload: TaskDashboardPayload) {}
        fun updateCollaborator(payload: CollaboratorPayload)
        /**
         * Takes only a path String. editImageProject also takes a projectId, while the resolve
         * callbacks for both get back the path but not the id.
         */
        fun addImageProject(path: String)
        fun deleteImageProject(payload: DeleteImageProjectPayload)
        fun editImageProject(path: String, projectId: Int)
        /**
         * Takes loose token and id arguments instead of a payload. moveTaskProject carries a
         * project_name String, where copyTaskProject carries a column_id Int.
         */
        fun moveTaskProject(token: String, cus_id: Int, activity_id: Int, project_name: String, id: Int) {}
        fun copyTaskProject(token: String, cus_id: Int, activity_id: Int, id: Int, column_id: Int) {}
        fun addTag(payload: AddTagPayload)
        fun getSuggestionTags(payload: GetSuggestionTagsPayload)
        fun getGoalList(payload: TaskGoalListPayload) {}
        fun getGoalDetail(payload: TaskGoalDetailPayload) {}
        fun getGoalUser(payload: TaskGoalUserPayload) {}
        /**
         * projectId here is a String, unlike the Int project ids of uploadFileDiscussion and
         * addFileActivity, so callers holding an Int must convert it. type is also handed back
         * through resolveSetDiscussion.
         */
        fun setDiscussion(payload: SetDiscussionPayload, type: String, projectId: String)
        fun getDiscussion(payload: GetDiscussionPayload, type: String)
        fun deleteDiscussion(payload: DeleteDiscussionPayload)
        fun setDiscussionPin(payload: SetDiscussionPinPayload)

        fun getDiscussionFile(payload: GetDiscussionFilePayload, status: String) {}
        /**
         * parentId is nullable, so an upload may be made with no parent.
         */
        fun uploadFileDiscussion(file: File, projectId: Int, parentId: Int?) {}

        /**
         * The ids here are Strings, while shareFileDiscussion takes Int ids and file ids. Callers
         * must convert between the two forms depending on which method they call.
         */
        fun deleteFileDiscussion(token: String, id: String, file_id: String) {}

        fun shareFileDiscussion(token: String, id: Int, file_id: Int, destination_id: Int) {}

        fun getDiscussionCount(payload: GetDiscussionCountPayload) {}

        fun getTargetList(payload: TargetListPayload) {}

        fun getTargetDetail(payload: TargetDetailPayload) {}

        fun getTargetTimeline(payload: TargetTimelinePayload) {}

        fun getTargetTask(payload: TargetTaskPayload, position: Int) {}

        fun getRoomId(payload: GetRoomIdPayload) {}

        /**
         * Required with no default, so every Presenter implementation must define it, even one
         * with nothing to release.
         */
        fun onDestroy()
    }
}

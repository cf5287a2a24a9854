/*
 * Declares the HTTP contract for one backend, covering task-management projects, boards,
 * activities, comments and discussions, blog reading, the user profile, dashboards with goals and
 * targets, approval counts, chat rooms, members and messages, calendar, and general utilities.
 * Retrofit turns each annotated method into a request. The annotation's relative path is resolved
 * against the base URL of the Retrofit instance that creates the interface, the @Body argument is
 * serialized by that instance's converter, and the reply is decoded into the declared type. Every
 * method returns an RxJava 2 Observable, so the instance needs an RxJava 2 call adapter, and
 * nothing is sent until a caller subscribes. The methods hold no state and require no order of
 * calls among themselves.
 */
package com.solroren.lm.wmsmobile.data.api

import com.solroren.lm.wmsmobile.data.model_payload.AddActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.AddColumnPayload
import com.solroren.lm.wmsmobile.data.model_payload.AddCommentPayload
import com.solroren.lm.wmsmobile.data.model_payload.AddGroupMemberPayload
import com.solroren.lm.wmsmobile.data.model_payload.AddMemberPayload
import com.solroren.lm.wmsmobile.data.model_payload.AddProjectPayload
import com.solroren.lm.wmsmobile.data.model_payload.AddTagPayload
import com.solroren.lm.wmsmobile.data.model_payload.BatteryPayload
import com.solroren.lm.wmsmobile.data.model_payload.BlogDetailPayload
import com.solroren.lm.wmsmobile.data.model_payload.BlogListPayload
import com.solroren.lm.wmsmobile.data.model_payload.BlogLogStorePayload
import com.solroren.lm.wmsmobile.data.model_payload.CalendarEventPayload
import com.solroren.lm.wmsmobile.data.model_payload.CalendarGolangPayload
import com.solroren.lm.wmsmobile.data.model_payload.CollaboratorPayload
import com.solroren.lm.wmsmobile.data.model_payload.CompleteActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.CompleteMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.CreateMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.CreateRoomPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteAllMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteColumnPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteDiscussionPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteGroupMemberPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteMemberPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteProjectPayload
import com.solroren.lm.wmsmobile.data.model_payload.DeleteRoomPayload
import com.solroren.lm.wmsmobile.data.model_payload.EditActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.EditColumnPayload
import com.solroren.lm.wmsmobile.data.model_payload.EditMemberPayload
import com.solroren.lm.wmsmobile.data.model_payload.EditProjectPayload
import com.solroren.lm.wmsmobile.data.model_payload.ErrorLogPayload
import com.solroren.lm.wmsmobile.data.model_payload.FavoriteProjectPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetActivitiesPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetActivityDetailPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetCommentPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetDirectMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.GetDiscussionCountPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetDiscussionFilePayload
import com.solroren.lm.wmsmobile.data.model_payload.GetDiscussionPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetDueSoonPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetDueSoonSummaryPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetMemberPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetMembersPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.GetPinnedPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetProfilePayload
import com.solroren.lm.wmsmobile.data.model_payload.GetProjectDetailPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetProjectPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetRoomDetailPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetRoomIdPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetRoomPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetSuggestionTagsPayload
import com.solroren.lm.wmsmobile.data.model_payload.GetTemplateListPayload
import com.solroren.lm.wmsmobile.data.model_payload.LikeDeleteCommentPayload
import com.solroren.lm.wmsmobile.data.model_payload.MoveActivityPayload
import com.solroren.lm.wmsmobile.data.model_payload.MoveColumnPayload
import com.solroren.lm.wmsmobile.data.model_payload.MoveSubtaskPayload
import com.solroren.lm.wmsmobile.data.model_payload.ReadLastMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.SatisfactionCheckPayload
import com.solroren.lm.wmsmobile.data.model_payload.SatisfactionCreatePayload
import com.solroren.lm.wmsmobile.data.model_payload.SearchMessagePayload
import com.solroren.lm.wmsmobile.data.model_payload.SetDiscussionPayload
import com.solroren.lm.wmsmobile.data.model_payload.SetDiscussionPinPayload
import com.solroren.lm.wmsmobile.data.model_payload.SetFavoriteRoomPayload
import com.solroren.lm.wmsmobile.data.model_payload.SetMemberRolePayload
import com.solroren.lm.wmsmobile.data.model_payload.SetNotificationRoomPayload
import com.solroren.lm.wmsmobile.data.model_payload.SetPinnedMessagePayload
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
import com.solroren.lm.wmsmobile.data.model_payload.TimezonePayload
import com.solroren.lm.wmsmobile.data.model_payload.TotalRequestPayload
import com.solroren.lm.wmsmobile.data.model_payload.TotalSubmissionPayload
import com.solroren.lm.wmsmobile.data.model_payload.UpdateRoomPayload
import com.solroren.lm.wmsmobile.data.model_payload.UpdateRoomWallpaperPayload
import com.solroren.lm.wmsmobile.data.model_payload.VersionListPayload
import com.solroren.lm.wmsmobile.data.model_response.CalendarEventResponse
import com.solroren.lm.wmsmobile.data.model_response.CalendarGolangResponse
import com.solroren.lm.wmsmobile.data.model_response.CommonResponse
import com.solroren.lm.wmsmobile.data.model_response.SatisfactionCheckResponse
import com.solroren.lm.wmsmobile.data.model_response.SatisfactionCreateResponse
import com.solroren.lm.wmsmobile.data.model_response.TimezoneResponse
import com.solroren.lm.wmsmobile.data.model_response.VersionListResponse
import com.solroren.lm.wmsmobile.data.model_response.approval.ApprovalResponse
import com.solroren.lm.wmsmobile.data.model_response.blog.BlogCategoryResponse
import com.solroren.lm.wmsmobile.data.model_response.blog.BlogDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.blog.BlogListResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.AddGroupMemberResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.CreateMessageResponse
import com.solroren.lm.wmsmobile.data.model_response.chat.CreateRoomResponse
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

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * An implementation exists only through Retrofit's create call on a configured instance. No path
 * here starts with a slash, so each one is appended to the base URL's path instead of replacing
 * it. With a base ending in /api/, getProject posts to .../api/task-management/index. A base whose
 * path lacks the trailing slash loses its last segment during resolution. Each subscription to a
 * returned Observable sends a fresh request. For the typed returns, a non-2xx status reaches
 * subscribers through onError as an HttpException, not through onNext.
 */
interface ApiServiceGolang {

    // === Task Management ===
    @POST("task-management/index")
    fun getProject(@Body payload: GetProjectPayload): Observable<GetProjectResponse>

    /**
     * Fetches one project's detail. Like every other method here except getBlogCategory, it is a
     * POST, so its selectors travel in the body, and OkHttp's response cache never stores the
     * reply. Each subscription therefore reaches the network.
     */
    @POST("task-management/show")
    fun getProjectDetail(@Body payload: GetProjectDetailPayload): Observable<GetProjectDetailResponse>

    /**
     * Lists the members of a task-management project. It is a separate endpoint from
     * getGroupMember further down, which lists chat room members under member/list with its own
     * payload and response types.
     */
    @POST("task-management/members")
    fun getMembers(@Body payload: GetMembersPayload): Observable<GetMembersResponse>

    /**
     * Decodes into the same GetDueSoonResponse as getDueSoonSummary below. Any change to that
     * class reaches both endpoints, whichever one prompted it.
     */
    @POST("task-management/due-soon")
    fun getDueSoon(@Body payload: GetDueSoonPayload): Observable<GetDueSoonResponse>

    /**
     * Differs from getDueSoon only in path and payload type. The two replies are decoded into one
     * response class, so that class must accept both bodies.
     */
    @POST("task-management/due-soon-summary")
    fun getDueSoonSummary(@Body payload: GetDueSoonSummaryPayload): Observable<GetDueSoonResponse>

    /**
     * Lists the activities for whatever selection GetActivitiesPayload carries. getActivityDetail
     * below returns a single activity by its own payload.
     */
    @POST("task-management/show-activities")
    fun getActivities(@Body payload: GetActivitiesPayload): Observable<GetActivitiesResponse>

    /**
     * Returns one activity's detail. This is the read counterpart of the store, edit, start and
     * complete calls further down.
     */
    @POST("task-management/show-activity")
    fun getActivityDetail(@Body payload: GetActivityDetailPayload): Observable<GetActivityDetailResponse>

    /**
     * Loads discussion entries. getDiscussionCount and getDiscussionFile are separate endpoints
     * with their own payloads, so a screen needing entries, a count and files issues three
     * independent requests.
     */
    @POST("task-management/get-discussion")
    fun getDiscussion(@Body payload: GetDiscussionPayload): Observable<GetDiscussionResponse>

    /**
     * Returns a count only, through GetDiscussionCountResponse. Nothing here ties its result to a
     * particular getDiscussion call, so keeping the two consistent is up to the caller.
     */
    @POST("task-management/get-discussion-count")
    fun getDiscussionCount(@Body payload: GetDiscussionCountPayload): Observable<GetDiscussionCountResponse>

    /**
     * Lists files attached to discussions, decoded into GetDiscussionFileResponse.
     */
    @POST("task-management/get-discussion-file")
    fun getDiscussionFile(@Body payload: GetDiscussionFilePayload): Observable<GetDiscussionFileResponse>

    /**
     * Reads comments through show-comments. The matching writes are addComment, likeComment and
     * deleteComment below.
     */
    @POST("task-management/show-comments")
    fun getComment(@Body payload: GetCommentPayload): Observable<GetCommentResponse>

    /**
     * Creates a project and returns the shared CommonResponse. The same class serves most write
     * calls here, sendErrorLog included, so editing it affects all of them.
     */
    @POST("task-management/store")
    fun addProject(@Body payload: AddProjectPayload): Observable<CommonResponse>

    /**
     * Edits a project through its own payload class and the shared CommonResponse.
     */
    @POST("task-management/edit")
    fun editProject(@Body payload: EditProjectPayload): Observable<CommonResponse>

    /**
     * Deletes a project. The reply is the generic CommonResponse, not project data.
     */
    @POST("task-management/delete")
    fun deleteProject(@Body payload: DeleteProjectPayload): Observable<CommonResponse>

    /**
     * Column create, edit, delete and move all return CommonResponse, so none of them hands back
     * the changed column itself.
     */
    @POST("task-management/store-column")
    fun addColumn(@Body payload: AddColumnPayload): Observable<CommonResponse>

    /**
     * Edits a column with EditColumnPayload.
     */
    @POST("task-management/edit-column")
    fun editColumn(@Body payload: EditColumnPayload): Observable<CommonResponse>

    /**
     * Deletes a column with DeleteColumnPayload.
     */
    @POST("task-management/delete-column")
    fun deleteColumn(@Body payload: DeleteColumnPayload): Observable<CommonResponse>

    /**
     * Moves a column. Any target position has to ride inside MoveColumnPayload, since the path is
     * fixed.
     */
    @POST("task-management/move-column")
    fun moveColumn(@Body payload: MoveColumnPayload): Observable<CommonResponse>

    /**
     * Returns TaskCommonResponse, unlike moveColumn and moveSubtask, which return CommonResponse.
     * Code handling all move replies alike has to deal with two types.
     */
    @POST("task-management/move-activity")
    fun moveActivity(@Body payload: MoveActivityPayload): Observable<TaskCommonResponse>

    /**
     * The method name says subtask while the path says move-sub-activity. Search by path when
     * tracing server behaviour.
     */
    @POST("task-management/move-sub-activity")
    fun moveSubtask(@Body payload: MoveSubtaskPayload): Observable<CommonResponse>

    /**
     * Store, edit, delete and complete activity all decode into AddEditActivityResponse. That
     * class has to fit every one of those four replies, delete included.
     */
    @POST("task-management/store-activity")
    fun addActivity(@Body payload: AddActivityPayload): Observable<AddEditActivityResponse>

    /**
     * Edits an activity. It shares AddEditActivityResponse with addActivity.
     */
    @POST("task-management/edit-activity")
    fun editActivity(@Body payload: EditActivityPayload): Observable<AddEditActivityResponse>

    /**
     * Deletes an activity, yet decodes the reply into the same AddEditActivityResponse used for
     * create and edit.
     */
    @POST("task-management/delete-activity")
    fun deleteActivity(@Body payload: DeleteActivityPayload): Observable<AddEditActivityResponse>

    /**
     * The only activity state change with its own response type, StartActivityResponse.
     * completeActivity below reuses AddEditActivityResponse instead.
     */
    @POST("task-management/start-activity")
    fun startActivity(@Body payload: StartActivityPayload): Observable<StartActivityResponse>

    /**
     * Marks an activity complete and decodes into AddEditActivityResponse.
     */
    @POST("task-management/complete-activity")
    fun completeActivity(@Body payload: CompleteActivityPayload): Observable<AddEditActivityResponse>

    /**
     * Stores a comment and returns StoreCommentResponse rather than CommonResponse.
     */
    @POST("task-management/store-comment")
    fun addComment(@Body payload: AddCommentPayload): Observable<StoreCommentResponse>

    /**
     * likeComment and deleteComment take the same LikeDeleteCommentPayload. Only the chosen
     * method, and so the path, decides whether a comment is liked or removed.
     */
    @POST("task-management/like-comment")
    fun likeComment(@Body payload: LikeDeleteCommentPayload): Observable<CommonResponse>

    /**
     * Same payload type as likeComment. Calling this method with a payload built for a like
     * request deletes the comment.
     */
    @POST("task-management/delete-comment")
    fun deleteComment(@Body payload: LikeDeleteCommentPayload): Observable<CommonResponse>

    /**
     * Edits a project member, replying with CommonResponse.
     */
    @POST("task-management/edit-member")
    fun editMember(@Body payload: EditMemberPayload): Observable<CommonResponse>

    /**
     * Removes a project member. This is unrelated to deleteGroupMember, which acts on chat room
     * members under member/delete.
     */
    @POST("task-management/delete-member")
    fun deleteMember(@Body payload: DeleteMemberPayload): Observable<CommonResponse>

    /**
     * Adds a project member. It is distinct from addGroupMember, which posts to
     * member/add-participants.
     */
    @POST("task-management/store-member")
    fun addMember(@Body payload: AddMemberPayload): Observable<CommonResponse>

    /**
     * Sits under task-management despite its message name and decodes into the task package's
     * CompleteMessageResponse.
     */
    @POST("task-management/complete-message")
    fun completeMessage(@Body payload: CompleteMessagePayload): Observable<CompleteMessageResponse>

    /**
     * One fixed action-collaborator path handles collaborator updates. Any choice between kinds of
     * update can only travel inside CollaboratorPayload.
     */
    @POST("task-management/action-collaborator")
    fun updateCollaborator(@Body payload: CollaboratorPayload): Observable<CommonResponse>

    /**
     * Named addTag but posted to action-tags. As with collaborators, the operation is whatever
     * AddTagPayload describes.
     */
    @POST("task-management/action-tags")
    fun addTag(@Body payload: AddTagPayload): Observable<CommonResponse>

    /**
     * Sets discussion content and returns SetDiscussionResponse. Pinning and deleting a discussion
     * are the next two calls and reply with CommonResponse.
     */
    @POST("task-management/set-discussion")
    fun setDiscussion(@Body payload: SetDiscussionPayload): Observable<SetDiscussionResponse>

    /**
     * Toggles or sets a discussion's pinned state through SetDiscussionPinPayload.
     */
    @POST("task-management/set-discussion-pinned")
    fun setDiscussionPin(@Body payload: SetDiscussionPinPayload): Observable<CommonResponse>

    /**
     * Deletes a discussion. The reply is only the shared CommonResponse.
     */
    @POST("task-management/delete-discussion")
    fun deleteDiscussion(@Body payload: DeleteDiscussionPayload): Observable<CommonResponse>

    /**
     * The method name speaks of templates while the path is position-list. The reply decodes into
     * GetTemplateListResponse.
     */
    @POST("task-management/position-list")
    fun getTemplateList(@Body payload: GetTemplateListPayload): Observable<GetTemplateListResponse>

    /**
     * Fetches tag suggestions, which can feed addTag above.
     */
    @POST("task-management/suggestion-tags")
    fun getSuggestionTags(@Body payload: GetSuggestionTagsPayload): Observable<GetSuggestionTagResponse>

    /**
     * Marks a project as favorite. Whether it sets or toggles depends on FavoriteProjectPayload
     * and the server, not on this declaration.
     */
    @POST("task-management/favorite")
    fun favoriteProject(@Body payload: FavoriteProjectPayload): Observable<CommonResponse>

    // === Blog ===
    @POST("blog/index")
    fun getBlogList(@Body payload: BlogListPayload): Observable<BlogListResponse>

    /**
     * Fetches one blog post's detail. getBlogList, just above, returns the list.
     */
    @POST("blog/detail")
    fun getBlogDetail(@Body payload: BlogDetailPayload): Observable<BlogDetailResponse>

    /**
     * The only GET and the only method without a body. With no parameters, every call requests
     * exactly the same resource.
     */
    @GET("blog/category")
    fun getBlogCategory(): Observable<BlogCategoryResponse>

    /**
     * Posts a blog log entry and replies with CommonResponse.
     */
    @POST("blog/log-store")
    fun logStoreBlog(@Body payload: BlogLogStorePayload): Observable<CommonResponse>

    // === User ===
    @POST("user/get-profile")
    fun getProfile(@Body payload: GetProfilePayload): Observable<ResponseBody>

    // === Task Management (Target & Goal) ===
    @POST("task-management/dashboard/summary")
    fun getTaskSummary(@Body payload: TaskDashboardPayload): Observable<TaskSummaryResponse>

    /**
     * Workload takes its own TaskWorkloadPayload. Summary, milestone and comparison all share
     * TaskDashboardPayload.
     */
    @POST("task-management/dashboard/workload")
    fun getTaskWorkload(@Body payload: TaskWorkloadPayload): Observable<TaskWorkloadResponse>

    /**
     * Shares TaskDashboardPayload with getTaskSummary and getTaskComparison, so one payload object
     * can drive all three dashboard requests.
     */
    @POST("task-management/dashboard/milestone")
    fun getTaskMilestone(@Body payload: TaskDashboardPayload): Observable<TaskMilestoneResponse>

    /**
     * The third user of TaskDashboardPayload. Changing that class changes the body of all three
     * dashboard calls.
     */
    @POST("task-management/dashboard/comparison")
    fun getTaskComparison(@Body payload: TaskDashboardPayload): Observable<TaskComparisonResponse>

    /**
     * Goal list. getGoalDetail and getGoalUser below narrow to one goal and its users through
     * their own payloads.
     */
    @POST("task-management/goal/list")
    fun getGoalList(@Body payload: TaskGoalListPayload): Observable<TaskGoalListResponse>

    /**
     * Returns one goal's detail as TaskGoalDetailResponse.
     */
    @POST("task-management/goal/detail")
    fun getGoalDetail(@Body payload: TaskGoalDetailPayload): Observable<TaskGoalDetailResponse>

    /**
     * Lists users linked to goals, under goal/list-user.
     */
    @POST("task-management/goal/list-user")
    fun getGoalUser(@Body payload: TaskGoalUserPayload): Observable<TaskGoalUserResponse>

    /**
     * Target endpoints sit one level below goal in the path: goal/target/list, detail, list-task
     * and list-timeline.
     */
    @POST("task-management/goal/target/list")
    fun getTargetList(@Body payload: TargetListPayload): Observable<TargetListResponse>

    /**
     * Returns a single target's detail.
     */
    @POST("task-management/goal/target/detail")
    fun getTargetDetail(@Body payload: TargetDetailPayload): Observable<TargetDetailResponse>

    /**
     * Lists the tasks belonging to a target.
     */
    @POST("task-management/goal/target/list-task")
    fun getTargetTask(@Body payload: TargetTaskPayload): Observable<TargetTaskResponse>

    /**
     * Lists a target's timeline entries.
     */
    @POST("task-management/goal/target/list-timeline")
    fun getTargetTimeline(@Body payload: TargetTimelinePayload): Observable<TargetTimelineResponse>

    // === Approval ===
    @POST("total-submission")
    fun totalSubmission(@Body payload : TotalSubmissionPayload): Observable<ApprovalResponse>

    /**
     * Like totalSubmission, this path has no module prefix, so it resolves directly under the base
     * URL's path. Both decode into ApprovalResponse.
     */
    @POST("total-request")
    fun totalRequest(@Body payload : TotalRequestPayload): Observable<ApprovalResponse>

    // === Chat ===
    @POST("message/module-list")
    fun getModule(@Body payload: GetPinnedPayload): Observable<GetMessageResponse>

    /**
     * Fetches or opens a direct message through GetDirectMessagePayload. The reply type is
     * GetDirectMessageResponse.
     */
    @POST("message/direct-to-message")
    fun getDirectToMessage(@Body  payload: GetDirectMessagePayload): Observable<GetDirectMessageResponse>

    /**
     * Module, document, link, pinned and thread lists all take GetPinnedPayload and return
     * GetMessageResponse. A field added to that payload is sent to all of them.
     */
    @POST("message/document-list")
    fun getDocument(@Body payload: GetPinnedPayload): Observable<GetMessageResponse>

    /**
     * Link list, with the same payload and response types as the document list above.
     */
    @POST("message/link-list")
    fun getLink(@Body payload: GetPinnedPayload): Observable<GetMessageResponse>

    /**
     * The one GetPinnedPayload list that does not decode into GetMessageResponse. Its reply type
     * is GetMediaDocumentList.
     */
    @POST("message/media-list")
    fun getMedia(@Body payload : GetPinnedPayload): Observable<GetMediaDocumentList>

    /**
     * Pinned-message list, sharing GetPinnedPayload and GetMessageResponse with its neighbours.
     */
    @POST("message/pinned-list")
    fun getPinned(@Body payload : GetPinnedPayload): Observable<GetMessageResponse>

    /**
     * Message detail, thread unfollow and pinning all use SetPinnedMessagePayload and
     * SetPinnedMessageResponse. The path alone decides the action.
     */
    @POST("message/detail")
    fun getMessageDetail(@Body payload : SetPinnedMessagePayload): Observable<SetPinnedMessageResponse>

    /**
     * Clears messages through DeleteAllMessagePayload. Its scope depends on that payload's
     * contents, not on the path.
     */
    @POST("message/delete-all")
    fun deleteAllMessage(@Body payload : DeleteAllMessagePayload): Observable<DeleteAllMessageResponse>

    /**
     * Deletes a message described by DeleteMessagePayload.
     */
    @POST("message/delete")
    fun deleteMessage(@Body  payload: DeleteMessagePayload): Observable<DeleteMessageResponse>

    /**
     * Thread list, another GetPinnedPayload user returning GetMessageResponse.
     */
    @POST("message/thread-list")
    fun getThread(@Body payload : GetPinnedPayload): Observable<GetMessageResponse>

    /**
     * Unfollows a thread. It reuses SetPinnedMessagePayload, so it is easy to confuse with
     * setPinnedMessage, which takes the same body.
     */
    @POST("message/thread-unfollow")
    fun unfollowThread(@Body payload : SetPinnedMessagePayload): Observable<SetPinnedMessageResponse>

    /**
     * Creates a chat room. Rooms endpoints live under rooms/, member endpoints under member/, and
     * message endpoints under message/.
     */
    @POST("rooms/create")
    fun createRoom(@Body payload : CreateRoomPayload): Observable<CreateRoomResponse>

    /**
     * Deletes a room through DeleteRoomPayload.
     */
    @POST("rooms/delete")
    fun deleteRoom(@Body payload : DeleteRoomPayload): Observable<DeleteRoomResponse>

    /**
     * Returns one room's detail.
     */
    @POST("rooms/detail")
    fun getRoomDetail(@Body payload : GetRoomDetailPayload): Observable<GetRoomDetailResponse>

    /**
     * Lists chat room members. Despite the shared word, it is not task-management/members.
     */
    @POST("member/list")
    fun getGroupMember(@Body payload : GetMemberPayload): Observable<GetMemberResponse>

    /**
     * Resolves a room id, decoded into the task package's GetRoomIdResponse.
     */
    @POST("rooms/get-id")
    fun getRoomId(@Body payload : GetRoomIdPayload): Observable<GetRoomIdResponse>

    /**
     * Total unread count across rooms. It takes the same GetRoomPayload as getRoom below.
     */
    @POST("message/total-unread-all")
    fun getTotalUnread(@Body payload : GetRoomPayload): Observable<GetTotalUnreadResponse>

    /**
     * Room list. It shares GetRoomPayload with getTotalUnread, so one payload instance can serve
     * both requests.
     */
    @POST("rooms/list")
    fun getRoom(@Body payload : GetRoomPayload): Observable<GetRoomResponse>

    /**
     * Adds participants to a group through member/add-participants.
     */
    @POST("member/add-participants")
    fun addGroupMember(@Body payload : AddGroupMemberPayload): Observable<AddGroupMemberResponse>

    /**
     * Marks the last message read, and the reply is decoded as a message list, GetMessageResponse.
     */
    @POST("message/read-last-message")
    fun readLastMessage(@Body payload : ReadLastMessagePayload): Observable<GetMessageResponse>

    /**
     * Removes a group member through member/delete.
     */
    @POST("member/delete")
    fun deleteGroupMember(@Body payload : DeleteGroupMemberPayload): Observable<DeleteGroupMemberResponse>

    /**
     * Message list for whatever GetMessagePayload selects.
     */
    @POST("message/list")
    fun getMessage(@Body payload : GetMessagePayload): Observable<GetMessageResponse>

    /**
     * Sets a room as favorite and returns SetFavoriteRoomResponse.
     */
    @POST("rooms/set-favorite")
    fun setFavoriteRoom(@Body payload : SetFavoriteRoomPayload): Observable<SetFavoriteRoomResponse>

    /**
     * Sets a member's role within a room.
     */
    @POST("member/set-role")
    fun setMemberRole(@Body payload : SetMemberRolePayload): Observable<SetMemberRoleResponse>

    /**
     * Sets a room's notification preference.
     */
    @POST("rooms/set-notification")
    fun setNotificationRoom(@Body payload : SetNotificationRoomPayload): Observable<SetNotificationRoomResponse>

    /**
     * Pins a message. It has the same payload and response types as getMessageDetail and
     * unfollowThread.
     */
    @POST("message/pinned")
    fun setPinnedMessage(@Body payload : SetPinnedMessagePayload): Observable<SetPinnedMessageResponse>

    /**
     * Updates room details through UpdateRoomPayload.
     */
    @POST("rooms/update")
    fun updateRoom(@Body payload : UpdateRoomPayload): Observable<UpdateRoomResponse>

    /**
     * Updates a room's wallpaper. This is separate from updateRoom and has its own payload and
     * response.
     */
    @POST("rooms/update-wallpaper")
    fun updateRoomWallpaper(@Body payload : UpdateRoomWallpaperPayload): Observable<UpdateRoomWallpaperResponse>

    /**
     * Creates a message and returns CreateMessageResponse.
     */
    @POST("message/create")
    fun createMessage(@Body payload: CreateMessagePayload): Observable<CreateMessageResponse>

    /**
     * Message search, decoded as the same GetMessageResponse used by the message list.
     */
    @POST("message/search")
    fun searchMessage(@Body payload: SearchMessagePayload): Observable<GetMessageResponse>

    // === Calendar ===
    @POST("get-calendar")
    fun getCalendar(@Body payload: CalendarGolangPayload): Observable<CalendarGolangResponse>

    /**
     * Calendar events, under the root-level get-event path with its own payload and response.
     */
    @POST("get-event")
    fun getEvents(@Body payload: CalendarEventPayload): Observable<CalendarEventResponse>

    // === Common ===
    @POST("getTimezone")
    fun getTimezone(@Body payload: TimezonePayload): Observable<TimezoneResponse>

    /**
     * Returns the raw OkHttp ResponseBody, so nothing is decoded. The subscriber owns the body and
     * must close it, or read it fully, to release the connection.
     */
    @POST("wmsusers/battery-level")
    fun submitBattery(@Body payload: BatteryPayload): Observable<ResponseBody>

    /**
     * Lists versions through general/version/list.
     */
    @POST("general/version/list")
    fun versionList(@Body payload: VersionListPayload): Observable<VersionListResponse>

    /**
     * Checks the satisfaction-rating state. satisfactionCreate below submits a rating; both sit
     * under general/user-satisfaction-rating.
     */
    @POST("general/user-satisfaction-rating/check")
    fun satisfactionCheck(@Body payload: SatisfactionCheckPayload): Observable<SatisfactionCheckResponse>

    /**
     * Submits a satisfaction rating and returns SatisfactionCreateResponse.
     */
    @POST("general/user-satisfaction-rating/create")
    fun satisfactionCreate(@Body payload: SatisfactionCreatePayload): Observable<SatisfactionCreateResponse>

    /**
     * Sends an error log and decodes the reply into the shared CommonResponse. Like every method
     * here, a transport or HTTP failure reaches the subscriber through onError.
     */
    @POST("error-log")
    fun sendErrorLog(@Body payload: ErrorLogPayload): Observable<CommonResponse>
}

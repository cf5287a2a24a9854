/*
 * Holds the request paths the app refers to as compile-time string constants in one singleton,
 * grouped by feature under comment headings. Most entries are relative paths with no scheme and no
 * leading slash, while the three Google Maps entries are complete HTTPS URLs. Nothing is computed
 * or stored at run time: each const val is inlined into the code that reads it, so an edited value
 * takes effect only once that code is recompiled. Several names hold identical path text, each as
 * a separate copy rather than an alias, so an edit has to be repeated on every name that shares
 * it.
 */
package com.solroren.lm.wmsmobile.utilities

/**
 * As a Kotlin object it has exactly one instance and no constructor, and each value is read as
 * APIEndPoints.<name> without creating anything.
 */
object APIEndPoints {

    //User
    const val login = "login"
    /**
     * The User heading above spans this whole run of blog, message, task-management, rooms,
     * attendance, profile and token paths; headings only group the text and have no effect on any
     * value.
     */
    const val logStoreBlog = "blog/log-store"
    const val getBlogCategory = "blog/category"
    const val getBlogDetail = "blog/detail"
    const val getBlogList = "blog/index"
    const val changePassword = "changepassword"
    const val forgotPassword = "forgotPassword"
    const val getAuth = "auth/me"
    const val getMessage = "message/list"
    const val createMessage = "message/create"
    const val deleteMessage = "message/delete"
    const val deleteAllMessage = "message/delete-all"
    /**
     * Despite its name, this value sits under the task-management prefix, not message; go by the
     * string when matching a constant to a server path.
     */
    const val completeMessage = "task-management/complete-message"
    const val getActivities = "task-management/show-activities"
    const val getActivityDetail = "task-management/show-activity"
    const val getComment = "task-management/show-comments"
    const val getProjectDetail = "task-management/show"
    const val getDiscussion = "task-management/get-discussion"
    const val getDiscussionCount = "task-management/get-discussion-count"
    const val getDiscussionFile = "task-management/get-discussion-file"
    const val setDiscussion = "task-management/set-discussion"
    const val setDiscussionPin = "task-management/set-discussion-pinned"
    const val shareFileDiscussion = "task-management/share-discussion-file"
    const val deleteFileDiscussion = "task-management/delete-discussion-file"
    const val addFileActivity = "task-management/upload-activity"
    const val deleteFileActivity = "task-management/delete-activity-file"
    const val uploadFileDiscussion = "task-management/upload-discussion-file"
    const val deleteDiscussion = "task-management/delete-discussion"
    const val getDueSoon = "task-management/due-soon"
    const val getDueSoonSummary = "task-management/due-soon-summary"
    const val getTaskColumns = "task-management/columns"
    const val getProject = "task-management/index"
    const val getMembers = "task-management/members"
    const val getSuggestionTags = "task-management/suggestion-tags"
    const val getDocument = "message/document-list"
    const val getPinned = "message/pinned-list"
    const val getMedia = "message/media-list"
    const val getLink = "message/link-list"
    const val getThread = "message/thread-list"
    const val unfollowThread = "message/thread-unfollow"
    const val getModule = "message/module-list"
    const val addProject = "task-management/store"
    const val addActivity = "task-management/store-activity"
    const val addComment = "task-management/store-comment"
    const val addColumn = "task-management/store-column"
    const val addImageProject = "task-management/upload"
    const val updateImageProject = "task-management/upload-update"
    const val deleteImageProject = "task-management/upload-delete"
    const val editActivity = "task-management/edit-activity"
    const val startActivity = "task-management/start-activity"
    const val completeActivity = "task-management/complete-activity"
    const val likeComment = "task-management/like-comment"
    const val duplicateActivity = "task-management/duplicate"
    const val copyTaskProject = "task-management/copy-task-project"
    const val moveTaskProject = "task-management/move-task-project"
    const val addTag = "task-management/action-tags"
    const val editMember = "task-management/edit-member"
    const val addMember = "task-management/store-member"
    const val deleteMember = "task-management/delete-member"
    const val editColumn = "task-management/edit-column"
    const val moveColumn = "task-management/move-column"
    const val moveActivity = "task-management/move-activity"
    const val moveSubtask = "task-management/move-sub-activity"
    const val editProject = "task-management/edit"
    const val favoriteProject = "task-management/favorite"
    const val deleteProject = "task-management/delete"
    const val deleteActivity = "task-management/delete-activity"
    const val deleteColumn = "task-management/delete-column"
    const val updateCollaborator = "task-management/action-collaborator"
    const val deleteComment = "task-management/delete-comment"
    const val deleteRoom = "rooms/delete"
    const val deleteFileChat = "message/delete-upload"
    const val deleteFileRoom = "message/delete-upload-room"
    const val getRoom = "rooms/list"
    /**
     * The four dashboard entries nest one level deeper, under task-management/dashboard, than the
     * other task-management paths.
     */
    const val getTaskSummary = "task-management/dashboard/summary"
    const val getTaskComparison = "task-management/dashboard/comparison"
    const val getTaskMilestone = "task-management/dashboard/milestone"
    const val getTaskWorkload = "task-management/dashboard/workload"
    const val updateRoom = "rooms/update"
    const val updateRoomWallpaper = "rooms/update-wallpaper"
    const val getTotalUnread = "message/total-unread-all"
    const val getRoomId = "rooms/get-id"
    const val getRoomDetail = "rooms/detail"
    const val searchMessage = "message/search"
    const val setNotificationRoom = "rooms/set-notification"
    const val setFavoriteRoom = "rooms/set-favorite"
    const val setPinnedMessage = "message/pinned"
    const val getTimezone = "getTimezone"
    const val liveTracking = "insert-livetracking"
    const val getEvents = "get-event"
    const val fakeGPS = "gps-violation"
    const val profileList = "wmsusers/index"
    const val profileSingle = "wmsusers/show"
    const val getDepartment = "department/index"
    const val uploadFileChat = "message/upload"
    /**
     * loadStatusCheckin, readChart and the attCheckin entries use bare camel-case paths with no
     * prefix, unlike slash-separated attendance paths such as listRecord.
     */
    const val loadStatusCheckin = "attDetail"
    const val totalSubmission = "total-submission"
    const val totalRequest = "total-request"
    const val readChart = "chartAtt"
    const val realtime = "server-time"
    const val monthlyList = "attendance-list"
    /**
     * Holds the same text as monthlyList, so the two names are interchangeable by value; editing
     * one leaves the other as it was.
     */
    const val monthlyListTeam = "attendance-list"
    const val listRecordOther = "wmsusers/list-record-other"
    const val listRecord = "attendance/history"
    const val listShiftCode = "workshift/shift"
    const val listWorkShift = "workshift/index"
    const val siteList = "siteList"
    const val recordOffline = "attendance/offline"
    /**
     * recordWithPhoto, recordNoPhoto and recordforOther all hold "attCheckin"; the names differ
     * but the path does not, so any change to the check-in path has to be made on each of the
     * three.
     */
    const val recordWithPhoto = "attCheckin"
    const val recordNoPhoto = "attCheckin"
    const val recordforOther = "attCheckin"
    const val readContract = "contract-check"
    const val recordValidation = "attendance-validation"
    const val listCancellation = "cancellation-request/index"
    const val showCancellation = "cancellation-request/show"
    const val readLastMessage = "message/read-last-message"
    const val readProfile = "getProfile"
    const val addProfile = "member-change-photo"
    const val listAnnouncement = "announcement/index"
    const val announcementDetail = "announcement/show-single"
    const val sendNotif = "attendance/sendNotif"
    /**
     * Letter case is part of each value, as here and in sendNotif, getDescription and
     * setFirebaseToken; changing the case produces a different string.
     */
    const val validateOTLimit = "overtime/validate-OT-limit"

    const val addGroupMember = "member/add-participants"

    const val deleteGroupMember = "member/delete"

    const val setMemberRole = "member/set-role"

    const val createRoom = "rooms/create"

    const val getGroupMember = "member/list"

    const val generateToken = "generate-token"
    const val sendErrorLog = "error-log"
    /**
     * Same "send-mail" text as sendEmail under the Notes-Feedback heading; the two names share
     * nothing beyond equal values.
     */
    const val sendEmailSupport = "send-mail"

    //Google Maps APIs
    const val cekElevation = "https://maps.googleapis.com/maps/api/elevation/json"
    const val cekLocationName = "https://maps.googleapis.com/maps/api/geocode/json"
    const val cekTimeZone = "https://maps.googleapis.com/maps/api/timezone/json"

    //Goal Target

    const val getGoalList = "task-management/goal/list"
    const val getGoalDetail = "task-management/goal/detail"
    const val getTargetList = "task-management/goal/target/list"
    const val getTargetDetail = "task-management/goal/target/detail"
    const val getTargetTimeline = "task-management/goal/target/list-timeline"
    const val getTargetTask = "task-management/goal/target/list-task"
    const val getGoalUser = "task-management/goal/list-user"

    //Template & Position List
    const val getTemplateList = "task-management/position-list"


    //Calendar
    const val getCalendar = "get-calendar"
    /**
     * Identical to getCalendar; both names hold "get-calendar", so nothing month-specific comes
     * from this value.
     */
    const val getCalendarMonth = "get-calendar"

    const val listLogo = "listCustomer"


    /**
     * listLeaveType ends in "index/export" while categoryClaim ends in "index-export"; the
     * separator differs, so the two forms are not interchangeable.
     */
    const val listLeaveType = "leave-type/index/export"
    const val getAllowance = "allowance/index"


    //Leave

    const val memberSelect = "member-selectbox"
    const val addLeave = "leave/store"
    const val uploadLeave = "leave/upload"
    const val editLeave = "leave/edit"
    const val showLeave = "leave/show"
    const val showLeaveRevision = "leave/history"
    const val reviseLeave = "leave/revision"
    const val changeStatusLeave = "leave/changestatus"
    const val durationLeave = "leave/duration"
    const val getLeaveBalance = "leave-setting/get-balance"
    const val memberByDeptartment = "member-by-department"
    const val personalSettingLeave = "leave/personalsetting"
    const val listLeave = "leave/index"
    const val approvalLeave = "leave/approvelist"
    const val leaveReport = "leave/report-new"
    const val getTransportation = "transportation/index"
    const val deleteLeave = "leave/delete"
    const val deleteLeaveAttachment = "leave/delete-attachment"

    //Exceptional and Leave
    const val generateClaimPdf = "claim/generate-pdf"
    const val downloadPdf = "attendance/exportpdf"
    const val listGreeting = "greeting-list"
    const val listCompanyDocument = "company-document/index"
    const val getZipArchive = "company-document/zip-archive"
    const val listExceptionalType = "exceptional/list"
    const val listExceptional = "exceptional/index"
    const val addExceptional = "exceptional/store"
    const val uploadExceptional = "exceptional/upload"
    const val editExceptional = "exceptional/edit"
    const val deleteExceptional = "exceptional/delete"
    const val deleteExceptionalAttachment = "exceptional/delete-attachment"
    const val showExceptional = "exceptional/show"
    const val reviseExceptonal = "exceptional/revision"
    const val showExceptionalRevision = "exceptional/history"
    const val changeStatusExceptonal = "exceptional/changestatus"
    const val approvalExceptonal = "exceptional/approvelist"

    //Claim
    const val addClaim = "claim/store"
    const val editClaim = "claim/edit"
    const val uploadClaim = "claim/upload"
    const val deleteClaim = "claim/delete"
    const val showClaim = "claim/show"
    const val reviseClaim = "claim/revision"
    const val showClaimRevision = "claim/history"
    const val changeStatusClaim = "claim/change-status"
    const val approvalClaim = "claim/approve-list"
    const val currencyClaim = "currency/group"
    const val getRate = "currency/get-rate"
    const val categoryClaim = "claim-type/index-export"
    const val limitClaim = "claim/limit"
    const val listClaim = "claim/index"

    //Overtime
    const val listOvertime = "overtime/index"
    const val addOvertime = "overtime/store"
    const val uploadOvertime = "overtime/upload"
    const val editOvertime = "overtime/edit"
    const val reviseOvertime = "overtime/revision"
    const val deleteOvertime = "overtime/delete"
    const val deleteOvertimeAttachment = "overtime/delete-attachment"
    const val showOvertime = "overtime/show"
    const val changeStatusOvertime = "overtime/change-status"
    const val showOvertimeRevision = "overtime/history"
    const val approvalOvertime = "overtime/index-approve"

    //Accessess
    const val menuAccess = "menu/index"
    const val menuAccessNew = "menu/index-new"

    //Applicant / Exceptional Out of Face Location
    const val visitRequestIndex = "visit-request/index"
    const val visitRequestList = "visit-request/list"
    const val visitRequestDetail = "visit-request/show"
    const val visitRequestAttendance = "visit-request/history"
    /**
     * Holds the same "visit-request/list" text as visitRequestList, so the two are equal by value.
     */
    const val visitAllRequestList = "visit-request/list"

    /**
     * Sits under the general prefix, like the two satisfaction entries further down.
     */
    const val versionList = "general/version/list"

    // firebaseStore
    const val firebaseStore = "firebase/store"
    const val firebaseStoreAny = "firebase/store"
    const val firebaseStoreNew = "firebase/store"

    // Message
    const val getMessageDetail = "message/detail"
    const val getDirectToMessage = "message/direct-to-message"
    const val uploadFileRoom = "message/upload-room"

    //Employee
    const val memberNotIn = "user/list/not-in"
    /**
     * Repeats memberNotIn's "user/list/not-in" exactly.
     */
    const val employeeNotIn = "user/list/not-in"

    // Version Cek
    const val checkVersion = "get-version"

    // Notes-Feedback
    const val feedback = "support-add"
    const val sendEmail = "send-mail"

    const val submitBattery = "wmsusers/battery-level"

    // Overtime Revamp
    const val storeOvtRequisition = "warrant-overtime/store"
    const val deleteOvtRequisition = "warrant-overtime/delete"
    const val deleteFileOvtRequisition = "warrant-overtime/delete-file"
    const val listEmpOvtRequisition = "warrant-overtime/list-employee"
    const val listOvtRequisition = "warrant-overtime/index"
    const val detailOvtRequisition = "warrant-overtime/detail"
    const val approvalOvtRequisition = "warrant-overtime/approval"
    const val historyOvtRequisition = "warrant-overtime/history"

    // Business Trip / Dinas Luar Negeri
    const val listBusinessTrip = "business-trip/index"
    const val deleteBusinessTrip = "business-trip/delete"
    const val storeBusinessTrip = "business-trip/store"
    const val editBusinessTrip = "business-trip/edit"
    const val uploadBusinessTrip = "business-trip/upload"
    const val showBusinessTrip = "business-trip/show"
    const val changeStatusBusinessTrip = "business-trip/changestatus"
    const val approvalBusinessTrip = "business-trip/approvelist"
    const val revisionBusinessTrip = "business-trip/revision"
    const val historyBusinessTrip = "business-trip/history"


    // Overtime Requsition
    const val getOvtDescription = "warrant-overtime/getDescription"

    // FCM / Firebase Cloud Messaging
    const val saveFirebaseToken = "auth/setFirebaseToken"

    // Satisfication
    const val satisfactionCheck = "general/user-satisfaction-rating/check"
    const val satisfactionCreate = "general/user-satisfaction-rating/create"

    // Reset IMEI Request
    const val requestResetImei = "imei/reset/request"

}

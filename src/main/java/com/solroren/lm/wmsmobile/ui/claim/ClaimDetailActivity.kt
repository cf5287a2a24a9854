/*
 * Shows one claim's detail screen. It loads the claim through ClaimDetailPresenter, using either a
 * serialized Claim or a claim ID from the intent. The presenter answers through
 * fetchDetailResponse and fetchRevisionResponse. These fill the header, an approval timeline,
 * verification and revision histories, and either a horizontal item list or a single-item panel.
 * fetchDetailResponse stores the token, approver, level, status and requester values in fields,
 * which getModel, setApprover and the edit callbacks read later. Approve, reject and revise taps
 * open ClaimPresenter's dialogs. Attachments either open in an image viewer or are downloaded with
 * PRDownloader into the app's Documents/WMS folder, with a notification that opens the file once
 * it is done.
 */
package com.solroren.lm.wmsmobile.ui.claim

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.os.StrictMode.VmPolicy
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.data.model.Claim
import com.solroren.lm.wmsmobile.data.model.ClaimApprover
import com.solroren.lm.wmsmobile.data.model_response.AttachmentAnnouncement
import com.solroren.lm.wmsmobile.data.model_response.RevisionResponse
import com.solroren.lm.wmsmobile.data.model_response.claim.ApproverDetail
import com.solroren.lm.wmsmobile.data.model_response.claim.ClaimDetailResponse
import com.solroren.lm.wmsmobile.data.model_response.claim.Detail
import com.solroren.lm.wmsmobile.data.model_response.claim.VerifyData
import com.solroren.lm.wmsmobile.data.model_response.exceptional.ApproverData
import com.solroren.lm.wmsmobile.ui.ImageSliderActivity
import com.solroren.lm.wmsmobile.ui.WebViewActivity
import com.solroren.lm.wmsmobile.ui.adapter.ApprovalHistoryAdapter
import com.solroren.lm.wmsmobile.ui.adapter.AttachmentAdapter
import com.solroren.lm.wmsmobile.ui.claim.list.ClaimAddEditActivity
import com.solroren.lm.wmsmobile.ui.claim.list.ClaimContract
import com.solroren.lm.wmsmobile.ui.claim.list.ClaimPresenter
import com.solroren.lm.wmsmobile.ui.leave.LeaveAttachmentImage
import com.solroren.lm.wmsmobile.ui.task.TaskAttchAdapter
import com.solroren.lm.wmsmobile.utilities.AppInfo
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView
import java.io.File
import java.util.Locale

/**
 * Serves as the view for two presenters: ClaimDetailPresenter loads detail and revision data, and
 * ClaimPresenter provides the approve, reject and revise dialogs. The fields below keep the last
 * response's values between callbacks.
 */
class ClaimDetailActivity : AppCompatActivity(), ClaimDetailContract.View, ClaimContract.View {
  private val presenter = ClaimDetailPresenter(this)
  /**
   * Used only for the action dialogs. multiModel is never filled in this class, so approve and
   * reject always receive an empty list next to the single claim from getModel.
   */
  private val presenterList = ClaimPresenter(this)
  private var model: Claim? = null
  private var multiModel = ArrayList<Claim>()
  private var claimId: String? = null
  /**
   * claimTokenSend, approvedBySend and approvedLevelSend are set only in fetchDetailResponse and
   * read with !! in getModel, so the action buttons depend on a detail response having arrived
   * first.
   */
  private var claimTokenSend: String? = null
  private var approvedBySend: Int? = null
  private var approvedLevelSend: Int? = null
  /**
   * Status of the claim itself. The values 3 and 0 hide the action bar, and 4 makes setVerifyData
   * pass the requester ID to its history adapter.
   */
  private var approvalStatus: Int? = null
  /**
   * Account ID of the claimer. It goes to the approval history adapter, and to the verification
   * adapter only when approvalStatus is 4.
   */
  private var accIdRequest: Int? = null
  private var dialogAvi: androidx.appcompat.app.AlertDialog? = null
  private var listApprover = ArrayList<ApproverData>()
  /**
   * createdAt and userName are assigned just before setApprover runs, which reads both with !! to
   * build the first timeline row.
   */
  private var createdAt: String? = null
  private var userName: String? = null
  private var adapter: ClaimDetailAdapter? = null
  private var adapterApproval: ApprovalHistoryAdapter? = null
  private var adapterRevision: ApprovalHistoryAdapter? = null
  private var listRevision = ArrayList<ApproverData>()
  private var adapterVerifyData: ApprovalHistoryAdapter? = null
  private var listVerifyData = ArrayList<ApproverData>()
  /**
   * Reused across responses. verAttachment is cleared before each refill, so a reload does not
   * duplicate rows.
   */
  private var attchAdapter = AttachmentAdapter()
  private var verAttachment = ArrayList<AttachmentAnnouncement>()
  private var dialogOK: AlertDialog? = null
  /**
   * Runs the steps in this order: window flags, then content view, then downloader setup, then
   * spinner, then the data request. Attachment taps can only reach requestDownload after
   * PRDownloader has been initialized here.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setStatusBar()
    setContentView(R.layout.activity_detail_claim)
    setPRDownloader()
    // The spinner appears before loading starts. fetchDetailResponse dismisses it when the detail
    // arrives.
    showProgress()
    refreshDetail()
    // The scroll listener added in fetchDetailResponse casts this layout manager to
    // LinearLayoutManager, so it has to stay a LinearLayoutManager.
    findViewById<RecyclerView>(R.id.rv_claim).layoutManager =
      LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
    setOnClickListener()
  }

  /**
   * This timestamp is shared by the approve, reject and revise buttons. Example: approve is
   * accepted at t=1000 ms, then a reject tap at t=1200 is dropped because 200 < 300, while one at
   * t=1350 goes through. The timestamp starts at construction time, so taps within the first 300
   * ms after that are dropped too.
   */
  private var mLastClickTime = System.currentTimeMillis()
  private val CLICK_TIME_INTERVAL = 300.toLong()

  /**
   * Fills the whole screen from one response. If claimStatus is anything other than "Y", all of it
   * is skipped and a non-cancelable "already deleted" dialog is shown, which closes the activity.
   * Otherwise the ID and approval fields are stored first, because setApprover, getModel and the
   * edit callbacks read them.
   */
  @SuppressLint("ResourceAsColor")
  override fun fetchDetailResponse(response: ClaimDetailResponse) {
    
    dismissProgress()
    var data = response.data
    var detail = response.detail
    val isAllowApprove = data.isAllowApprove
    if (data!!.claimStatus.equals("Y")) {
      approvalStatus = data!!.approvalStatus
      approvedBySend = data!!.approvedBy
      approvedLevelSend = data!!.approvedLevel
      claimTokenSend = data!!.claimToken
      accIdRequest = data!!.claimBy
      claimId = data!!.id.toString()
      // The action bar is shown only when the server allows approval and approvalStatus is neither
      // 3 nor 0; a null status also shows it. All three other branches hide the bar and clear the
      // bottom padding.
      if (isAllowApprove) {
        if (approvalStatus == null || approvalStatus != 3) {
          if (approvalStatus == null || approvalStatus != 0) {
            findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.VISIBLE
            // Bottom padding keeps the scroll content clear of the bar: 100 dp in pixels, rounded
            // to the nearest pixel. Example: density 2.625 gives 262.5 + 0.5 = 263 px.
            val scale = resources.displayMetrics.density
            val dpAsPixels = (100 * scale + 0.5f).toInt()
            findViewById<LinearLayout>(R.id.linearScroll).setPadding(
              0,
              0,
              0,
              dpAsPixels
            )
            // Taps that follow the previous accepted tap too closely are ignored
            findViewById<TextView>(R.id.approvedButton).setOnClickListener {
              val currentClickTime = System.currentTimeMillis()
              val elapsedTime = currentClickTime - mLastClickTime
              if (elapsedTime < CLICK_TIME_INTERVAL) {
                return@setOnClickListener
              }
              mLastClickTime = currentClickTime
              // getModel reads the token, approver and level that were assigned a few lines above
              // in this same handler, so they are set before any of these listeners can fire.
              presenterList.showDialogApprove(this, getModel(), multiModel, false)
            }
            findViewById<TextView>(R.id.rejectButton).setOnClickListener {
              val currentClickTime = System.currentTimeMillis()
              val elapsedTime = currentClickTime - mLastClickTime
              if (elapsedTime < CLICK_TIME_INTERVAL) {
                return@setOnClickListener
              }
              mLastClickTime = currentClickTime
              presenterList.showDialogReject(this, getModel(), multiModel, false)
            }
            findViewById<TextView>(R.id.reviseButton).setOnClickListener {
              val currentClickTime = System.currentTimeMillis()
              val elapsedTime = currentClickTime - mLastClickTime
              if (elapsedTime < CLICK_TIME_INTERVAL) {
                return@setOnClickListener
              }
              mLastClickTime = currentClickTime
              // Revise passes only the single claim and no list.
              presenterList.showDialogRevise(this, getModel())
            }
          } else {
            findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE
            findViewById<LinearLayout>(R.id.linearScroll).setPadding(0, 0, 0, 0)
          }
        } else {
          findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE
          findViewById<LinearLayout>(R.id.linearScroll).setPadding(0, 0, 0, 0)
        }
      } else {
        findViewById<LinearLayout>(R.id.approvalContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.linearScroll).setPadding(0, 0, 0, 0)
      }

      //Set Values
      createdAt = data!!.claimDate
      userName = data!!.uName
      findViewById<TextView>(R.id.claim_date).text = data!!.claimDate
      findViewById<TextView>(R.id.tvRequestedBy).text = data!!.uName
      findViewById<TextView>(R.id.tvClaimCode).text = data!!.claimCode
      // The total comes from the response's totalAmount formatted in its default currency, not
      // from adding up the detail lines here.
      findViewById<TextView>(R.id.tvTotalAmount).text = AppInfo.calculateAmount(
        response.totalAmount, response.defaultCurrency)

      setApprover(response.approver)
      if (data!!.showVerify) {
        findViewById<LinearLayout>(R.id.verifStatusWrapper).visibility = View.VISIBLE
        setVerifyData(data.verifyData)
        // Turns the status code into a label, e.g. "WAITING_VERIFICATION" becomes "Waiting
        // verification". showStatus must be non-null here. An unknown code later overwrites this
        // label with no_data and leaves the icon unchanged.
        findViewById<TextView>(R.id.tvVerificationStatus).text = data!!.showStatus!!.lowercase()
          .replace("_", " ").replaceFirstChar { it.titlecase(Locale.ROOT) }
        // WAITING_VERIFICATION and PENDING_APPROVAL share the hourglass icon.
        when (data!!.showStatus) {
          "WAITING_VERIFICATION" -> {
            findViewById<ImageView>(R.id.tvVerificationIcon)
              .setBackgroundResource(R.drawable.ic_hourglass)
          }
          "PENDING_APPROVAL" -> {
            findViewById<ImageView>(R.id.tvVerificationIcon)
              .setBackgroundResource(R.drawable.ic_hourglass)
          }
          "NEED_REVISION" -> {
            findViewById<ImageView>(R.id.tvVerificationIcon)
              .setBackgroundResource(R.drawable.ic_edit)
          }
          "VERIFIED" -> {
            findViewById<ImageView>(R.id.tvVerificationIcon)
              .setBackgroundResource(R.drawable.ic_check_green)
          }
          "REJECTED" -> {
            findViewById<ImageView>(R.id.tvVerificationIcon)
              .setBackgroundResource(R.drawable.ic_reject)
          }
          else -> {
            findViewById<TextView>(R.id.tvVerificationStatus).text = getString(R.string.no_data)
          }
        }
        // The verified-attachment list is rebuilt from scratch on each response. With no
        // attachments it is hidden.
        if (data.verifiedAttachment.isNotEmpty()) {
          verAttachment.clear()
          for (items in data.verifiedAttachment) {
            verAttachment.add(AttachmentAnnouncement(
              getString(R.string.see_attachment), items.file, items.id, data.fileBaseUrl, false
            ))
          }
          findViewById<RecyclerView>(R.id.rv_verification_attachment).visibility = View.VISIBLE

          findViewById<RecyclerView>(R.id.rv_verification_attachment).layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
          findViewById<RecyclerView>(R.id.rv_verification_attachment).adapter =
            attchAdapter
          attchAdapter.setList(verAttachment)
          attchAdapter.notifyDataSetChanged()
          attchAdapter.setOnItemClickListener(object : AttachmentAdapter.OnItemClickListener {
            override fun onClickItem(v: View, obj: AttachmentAnnouncement, pos: Int) {
              // The link is the attachment's url joined directly with its real file name; no
              // separator is added here.
              var url = obj.url + obj.file_name_real
              val fileName = obj.file_name_real
              var dirPath = ""
              // Both branches produce the same Documents/WMS path under app-specific external
              // storage. The first branch also creates the folder so the download has a target.
              val dir = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
              if (!dir.exists()) {
                dir.mkdirs()
                dirPath = "${
                  getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                }/${"WMS"}"
              } else {
                dirPath = "${
                  getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                }/${"WMS"}"
              }
              // The extension is whatever follows the last dot; a name without a dot yields the
              // whole name, which takes the download branch. jpg, png and jpeg open in the image
              // viewer, and everything else is downloaded.
              val extension = fileName.substringAfterLast(".")
              when (extension) {
                "jpg", "png", "jpeg" -> {
                  openImageDialog(url)
                }
                else -> {
                  requestDownload(url, dirPath, fileName, extension, v)
                }
              }
            }

            override fun onClickDelete(v: View, obj: AttachmentAnnouncement, pos: Int) {
            }

          })
          // Fixes the list height at 35 dp per attachment. Example: 3 attachments at density 2.0
          // give 3 × 35 × 2.0 + 0.5 = 210.5, so 210 px.
          val height =
            (data.verifiedAttachment.size * 35 * resources.displayMetrics.density + 0.5f).toInt()
          findViewById<RecyclerView>(R.id.rv_verification_attachment).layoutParams.height =
            height
        } else {
          findViewById<RecyclerView>(R.id.rv_verification_attachment).visibility = View.GONE
        }
      } else {
        findViewById<LinearLayout>(R.id.verifStatusWrapper).visibility = View.GONE
      }
      // More than one detail line uses the horizontal item list, and exactly one uses the
      // single-item panel. The else branch reads detail[0], so an empty detail list fails there.
      if (detail.size > 1) {
        findViewById<RecyclerView>(R.id.rv_claim).visibility = View.VISIBLE
        adapter = ClaimDetailAdapter(detail, this)
        adapter!!.setOnItemClickListener(object : ClaimDetailAdapter.OnItemClickListener {
          override fun onClickFile(v: View, obj: Detail, position: Int) {
            // Looks up the line by position in the response list rather than using obj. Nothing
            // happens when the real file name is null or empty.
            var data = detail[position]
            if (data.detailDocFileReal != null && data.detailDocFileReal != "") {
              val url = data.fileUrl
              val dirPath: String
              val dir = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
              // All three branches yield the same path; the mkdirs result only decides which
              // identical string is chosen.
              dirPath = if (!dir.exists()) {
                if (dir.mkdirs()) {
                  "${getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/${"WMS"}"
                } else {
                  "${getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/${"WMS"}"
                }
              } else {
                "${getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)}/${"WMS"}"
              }
              val extension = data.detailDocFileReal!!.substringAfterLast(".")
              when (extension) {
                "png", "jpg", "jpeg" -> {
                  openImageDialog(url)
                }
                else -> {
                  requestDownload(url, dirPath, data.detailDocFileReal!!, extension, v)
                }
              }
            }
          }
        })
        findViewById<RecyclerView>(R.id.rv_claim).adapter = adapter
        // Old listeners are cleared first, so a reloaded response does not stack a second
        // listener.
        findViewById<RecyclerView>(R.id.rv_claim).clearOnScrollListeners()
        findViewById<RecyclerView>(R.id.rv_claim).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
          override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            when (newState) {
              RecyclerView.SCROLL_STATE_SETTLING -> {
              }
              RecyclerView.SCROLL_STATE_DRAGGING -> {
              }
              // When scrolling stops, the first visible item and the one after it are rebound.
              // Example: with 5 items, stopping at position 2 refreshes items 2 and 3, while
              // stopping at 4, the last one, refreshes only item 4 so the range stays valid.
              RecyclerView.SCROLL_STATE_IDLE -> {
                val layoutManager =
                  findViewById<RecyclerView>(R.id.rv_claim).layoutManager as LinearLayoutManager
                val position = layoutManager.findFirstVisibleItemPosition()
                if (position != adapter?.itemCount!!.minus(1)) {
                  adapter?.notifyItemRangeChanged(position, 2)
                } else {
                  adapter?.notifyItemChanged(position)
                }
              }
            }
          }
        })
        adapter!!.notifyDataSetChanged()
      } else {
        // The single-item panel shows the one detail line's category, date, amount in its own
        // currency and amount in the default currency.
        findViewById<LinearLayout>(R.id.singleClaimItem).visibility = View.VISIBLE
        val item = detail[0]
        findViewById<TextView>(R.id.categoryName).text = item.claimCategory
        findViewById<TextView>(R.id.tv_item_date).text = item.detailDate
        findViewById<TextView>(R.id.tv_item_actual).text = AppInfo.calculateAmount(
          item.detailValue, item.currencyCode)
        findViewById<TextView>(R.id.tv_item_default).text = AppInfo.calculateAmount(
          item.detailValueDefault, item.defaultCurrency)

        // Entries 0 to 5 of additional decide, in that order, whether venue, address, name,
        // position, company and industry are shown, so a non-empty list must hold at least six
        // entries. Hidden rows also get "-" as their text.
        if (item.additional.isNotEmpty()) {
          if (item.additional[0].show == "Y") {
            findViewById<LinearLayout>(R.id.container_venue).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_venue).text = item.addVenue
          } else {
            findViewById<LinearLayout>(R.id.container_venue).visibility = View.GONE
            findViewById<TextView>(R.id.tv_venue).text = "-"
          }
          if (item.additional[1].show == "Y") {
            findViewById<LinearLayout>(R.id.container_address).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_address).text = item.addAddress
          } else {
            findViewById<LinearLayout>(R.id.container_address).visibility = View.GONE
            findViewById<TextView>(R.id.tv_address).text = "-"
          }
          if (item.additional[2].show == "Y") {
            findViewById<LinearLayout>(R.id.container_name).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_name).text = item.addName
          } else {
            findViewById<LinearLayout>(R.id.container_name).visibility = View.GONE
            findViewById<TextView>(R.id.tv_name).text = "-"
          }
          if (item.additional[3].show == "Y") {
            findViewById<LinearLayout>(R.id.container_position).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_position).text = item.addPosition
          } else {
            findViewById<LinearLayout>(R.id.container_position).visibility = View.GONE
            findViewById<TextView>(R.id.tv_position).text = "-"
          }
          if (item.additional[4].show == "Y") {
            findViewById<LinearLayout>(R.id.container_company).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_company).text = item.addCompany
          } else {
            findViewById<LinearLayout>(R.id.container_company).visibility = View.GONE
            findViewById<TextView>(R.id.tv_company).text = "-"
          }
          if (item.additional[5].show == "Y") {
            findViewById<LinearLayout>(R.id.container_industry).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_industry).text = item.addIndustry
          } else {
            findViewById<LinearLayout>(R.id.container_industry).visibility = View.GONE
            findViewById<TextView>(R.id.tv_industry).text = "-"
          }
        }
        // A null or empty description falls back to the no_description string.
        if (item.detailDescription != null && item.detailDescription != "") {
          findViewById<TextView>(R.id.tv_item_desc).text = item.detailDescription
        } else {
          findViewById<TextView>(R.id.tv_item_desc).text = getString(R.string.no_description)
        }

        //Attachment Adapter//
        val taskAttchAdapter = TaskAttchAdapter()
        findViewById<RecyclerView>(R.id.attachment_rv_claim).layoutManager =
          LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.attachment_rv_claim).adapter = taskAttchAdapter
        val taskAttach = ArrayList<AttachmentAnnouncement>()
        // Temporary attachments take precedence. Only when there are none is the single
        // detailDocFile used, and only if that name is non-empty. Spaces in URLs become %20 so
        // that the links and the later indexOf lookup use the same form.
        if (item.attachmentsTemp.isNotEmpty()) {
          for (items in item.attachmentsTemp) {
            taskAttach.add(AttachmentAnnouncement(
              items.file_name,
              items.file_name,
              items.id,
              items.url.replace(" ", "%20"),
              false
            ))
          }
        } else {
          if (item.detailDocFile.isNotEmpty()) {
            taskAttach.add(AttachmentAnnouncement(
              item.detailDocFile,
              item.detailDocFileReal,
              item.id,
              item.fileUrl.replace(" ", "%20"),
              false
            ))
          }
        }
        taskAttchAdapter.setList(taskAttach)
        taskAttchAdapter.setOnItemClickListener(object : TaskAttchAdapter.OnItemClickListener {
          override fun onClickAttachment(v: View, obj: AttachmentAnnouncement, pos: Int) {
            // A tap on an attachment row downloads the file whatever its type. A null file name
            // does nothing.
            val fileName = obj.file_name
            val url = obj.url
            var dirPath = ""
            val dir = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
            if (!dir.exists()) {
              dir.mkdirs()
              dirPath = "${
                getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
              }/${"WMS"}"
            } else {
              dirPath = "${
                getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
              }/${"WMS"}"
            }
            if (fileName != null) {
              val fileExtension = fileName.substringAfterLast(".")
              requestDownload(url, dirPath, fileName, fileExtension, v)
            }
          }

          // Builds the slider's list from the image-type temporary attachments, or from the single
          // fileUrl when there are none. The start index is the tapped URL's position in that list
          // after the same %20 replacement, and it is -1 when the URL is not in the list. The list
          // is passed as a JSON string.
          override fun onClickImage(v: View, obj: AttachmentAnnouncement, pos: Int) {
            val intent = Intent(applicationContext, ImageSliderActivity::class.java)
            val fileArray = ArrayList<String>()
            if (item.attachmentsTemp.isNotEmpty()) {
              for (items in item.attachmentsTemp) {
                val type = checkFileType(items.url.replace(" ", "%20"))
                if (type == "image") {
                  fileArray.add(items.url.replace(
                    " ",
                    "%20"
                  ))
                }
              }
            } else {
              fileArray.add(item.fileUrl.replace(
                " ",
                "%20"
              ))
            }
            val index = fileArray.indexOf(obj.url.replace(" ", "%20"))
            intent.putExtra("images", Gson().toJson(fileArray))
            intent.putExtra("index", index)
            startActivity(intent)
            overridePendingTransition(0, 0)
          }

          override fun onClickRemove(v: View, obj: AttachmentAnnouncement, pos: Int) {
          }
        })
      }
    } else {
      // A claim whose status is not "Y" is reported as deleted, and the dialog's button closes
      // this screen.
      val message = getString(R.string.already_deleted)
      dialogOK(message)
    }
  }

  /**
   * Returns the top-level part of the MIME type guessed from the URL's extension; e.g.
   * ".../receipt.pdf" maps to "application/pdf", which gives "application". It returns null when
   * no MIME type is known for the extension.
   */
  private fun checkFileType(url: String): String? {
    val type: String?
    val extension = MimeTypeMap.getFileExtensionFromUrl(url)
    val mimeType =
      if (extension != null) MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) else null
    type = if (mimeType != null) {
      mimeType.substringBefore("/")
    } else {
      null
    }
    return type
  }

  /**
   * Shows a non-cancelable message dialog whose only button dismisses it, clears the field and
   * finishes the activity.
   */
  @SuppressLint("RestrictedApi", "InflateParams")
  override fun dialogOK(message: String) {
    val inflater: LayoutInflater = this.layoutInflater
    val customView: View = inflater.inflate(R.layout.dialog_ok, null)
    val builder = androidx.appcompat.app.AlertDialog.Builder(this, R.style.ActionThemeDialog)
    builder.setView(customView, 25, 20, 25, 20)
    dialogOK = builder.create()
    dialogOK?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialogOK?.setCancelable(false)
    dialogOK?.show()
    // The message is set after show(); the view is the same one passed to setView, so the text
    // still updates on screen.
    customView.findViewById<TextView>(R.id.tvMessage).text = message
    customView.findViewById<Button>(R.id.btn_yes).setOnClickListener {
      dialogOK?.dismiss()
      dialogOK = null
      finish()
    }
  }

  /**
   * Sets 30-second read and connect timeouts, in milliseconds, for all later downloads. It then
   * installs a VM policy built with no options set, which replaces whatever VM policy was active.
   */
  private fun setPRDownloader() {
    val config = PRDownloaderConfig.newBuilder()
      .setReadTimeout(30000)
      .setConnectTimeout(30000)
      .build()
    PRDownloader.initialize(applicationContext, config)
    val builder = VmPolicy.Builder()
    StrictMode.setVmPolicy(builder.build())
  }

  /**
   * Rebuilds the verification history from the response, or hides the section when the list is
   * empty. Tapping edit on any row opens the edit screen for the stored claimId.
   */
  private fun setVerifyData(data: List<VerifyData>) {
    if (data.isNotEmpty()) {
      listVerifyData.clear()
      findViewById<LinearLayout>(R.id.verificationWrapper).visibility = View.VISIBLE
      for (values in data) {
        // status is read with !!, so each verify entry must carry one. getStatusVerifyData turns
        // it into the number the history adapter expects.
        listVerifyData.add(
          ApproverData(
            getString(R.string.claim),
            values.createdAt,
            values.remark,
            getStatusVerifyData(values.status!!),
            values.username,
            values.createdBy,
            true
          )
        )
      }
      findViewById<RecyclerView>(R.id.rv_verification).layoutManager =
        LinearLayoutManager(this, RecyclerView.VERTICAL, false)
      // The requester's account ID is passed only when approvalStatus is 4; in every other case,
      // including null, 0 is passed.
      val getAccountId = if (approvalStatus != null && approvalStatus == 4) {
        accIdRequest
      } else {
        0
      }
      adapterVerifyData = ApprovalHistoryAdapter(listVerifyData, getAccountId, this)
      adapterVerifyData!!.setOnItemClickListener(object : ApprovalHistoryAdapter.OnItemClickListener {
        override fun onTapEdit(v: View, obj: ApproverData, pos: Int) {
          addEditClaimPage(claimId)
        }
      })
      findViewById<RecyclerView>(R.id.rv_verification).adapter = adapterVerifyData
      adapterVerifyData!!.notifyDataSetChanged()
    } else {
      findViewById<LinearLayout>(R.id.verificationWrapper).visibility = View.GONE
    }
  }

  /**
   * Maps verification codes to the numbers the history rows use. NEED_REVISION and REVISION both
   * map to 4, and any unlisted code maps to 1.
   */
  private fun getStatusVerifyData(sts: String): Int {
    return when (sts) {
      "VERIFIED" -> 5
      "PENDING_APPROVAL" -> 7
      "WAITING_VERIFICATION" -> 6
      "REJECTED" -> 0
      "NEED_REVISION" -> 4
      "REVISION" -> 4
      else -> 1
    }
  }

  /**
   * onActivityResult checks request code 102 to reload the detail after a successful edit.
   */
  private fun addEditClaimPage(claimId: String?) {
    val i = Intent(this, ClaimAddEditActivity::class.java)
    i.putExtra("CLAIM_ID", claimId)
    startActivityForResult(i, 102)
  }

  private fun dismissProgress() {
    dialogAvi?.dismiss()
  }

  /**
   * Builds a minimal Claim that carries only the stored token, approver and level; every other
   * argument is an empty or zero value. All three fields are read with !!, so they must already
   * have been set by fetchDetailResponse.
   */
  private fun getModel(): Claim {
    return Claim(
      "",
      claimTokenSend!!,
      "",
      listOf<ClaimApprover>(),
      listOf<VerifyData>(),
      listOf(),
      "",
      "",
      0,
      "",
      0.0,
      0.0,
      approvedBySend!!,
      approvedLevelSend!!,
      "",
      false,
      false,
      false
    )
  }

  /**
   * Creates a new non-cancelable dialog on each call and replaces dialogAvi with it. The dialog is
   * not shown if the activity is already finishing, but dialogAvi still points to it, so
   * dismissProgress can call dismiss on it.
   */
  override fun showProgress() {
    val builder = androidx.appcompat.app.AlertDialog.Builder(this)
    val inflater = layoutInflater
    val dialogLayout = inflater.inflate(R.layout.dialog_progress, null)
    builder.setView(dialogLayout)
    dialogAvi = builder.create()
    dialogAvi?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialogAvi?.setCancelable(false)
    if (!isFinishing) dialogAvi?.show()
    dialogLayout.findViewById<AVLoadingIndicatorView>(R.id.progressBar).show()
  }

  /**
   * Prefers a serialized Claim under "model" and loads both its detail and its revisions by the
   * model's id. If that extra is missing or is not a Claim, the cast throws and the catch block
   * loads by the "claimId" string extra instead. This method does not show the spinner itself.
   */
  private fun refreshDetail() {
    try {
      model = intent?.extras?.getSerializable("model") as Claim
      presenter.apiDetail(model, null)
      presenter.apiDetailRevision(model?.id)
    } catch (e: Exception) {
      claimId = intent?.extras?.getString("claimId")
      presenter.apiDetail(null, claimId)
      presenter.apiDetailRevision(claimId)
    }
  }

  /**
   * On KitKat and KitKat watch the status bar is made translucent. From KitKat on, content is laid
   * out behind the bar. From Lollipop on, the translucent flag is cleared again and the bar is
   * colored transparent instead.
   */
  private fun setStatusBar() {
    val sdkInt: Int = Build.VERSION.SDK_INT
    if (Build.VERSION_CODES.KITKAT <= sdkInt && sdkInt <= Build.VERSION_CODES.KITKAT_WATCH) {
      this.window
        .addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }
    if (sdkInt >= Build.VERSION_CODES.KITKAT) {
      this.window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }
    if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
      this.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
      this.window.statusBarColor = Color.TRANSPARENT
    }
  }

  /**
   * Marks the tapped row as loading and posts a "Download in progress" notification. It then
   * downloads the file into dirPath under fileName and updates both the row and the notification
   * on completion or error. The same notification opens the finished file in a viewer app.
   */
  override fun requestDownload(
    url: String, dirPath: String, fileName: String, ext: String, v: View?
  ) {
    v?.findViewById<ProgressBar>(R.id.fileDownloadLoading)?.visibility = View.VISIBLE
    v?.findViewById<ImageView>(R.id.fileDownloadSuccess)?.visibility = View.GONE
    v?.findViewById<ImageView>(R.id.fileDownloadError)?.visibility = View.GONE
    v?.findViewById<ImageView>(R.id.fileAttachmentIcon)?.visibility = View.GONE
    val channelId = "com.solroren.lm.wmsmobile"
    val description = getString(R.string.description)
    // The notification id is the current time truncated to Int, so each download gets its own
    // notification. The completion or error update reuses that id to replace the text.
    val notificationId = System.currentTimeMillis().toInt()
    val dir = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "WMS")
    // The content URI points to Documents/WMS/fileName and is built before the file exists.
    // FileProvider derives the MIME type from the file name's extension, so getType works at this
    // point.
    val photoURI =
      FileProvider.getUriForFile(this, "com.solroren.lm.wmsmobile_file", File(dir, fileName))
    val mime = contentResolver.getType(photoURI)
    val intent = Intent().apply {
      action = Intent.ACTION_VIEW
      setDataAndType(photoURI, mime)
      flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
    }
    // FLAG_IMMUTABLE is added only from API 23, where it exists.
    val pending: PendingIntent =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        PendingIntent.getActivity(
          this,
          0,
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
      } else {
        PendingIntent.getActivity(
          this,
          0,
          intent,
          PendingIntent.FLAG_UPDATE_CURRENT
        )
      }
    val builder = NotificationCompat.Builder(this.applicationContext, channelId)
      .setSmallIcon(R.mipmap.ic_axdif)
      .setContentTitle(fileName)
      .setContentText("Download in progress")
      .setAutoCancel(true)
      .setContentIntent(pending)
    // Notification channels exist only from Android O. Creating the channel again with the same id
    // on later downloads only updates its name and description.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val importance = NotificationManager.IMPORTANCE_DEFAULT
      val channel = NotificationChannel(channelId, getString(R.string.app_name), importance).apply {
        this.description = description
      }
      val notificationManager = getSystemService(NotificationManager::class.java)
      notificationManager.createNotificationChannel(channel)
    }
    NotificationManagerCompat.from(this.applicationContext).notify(notificationId, builder.build())
    // The start, pause, cancel and progress listeners are empty; only completion and error change
    // the row and the notification.
    PRDownloader.download(url, dirPath, fileName).build()
      .setOnStartOrResumeListener { }
      .setOnPauseListener { }
      .setOnCancelListener { }
      .setOnProgressListener { progress -> }
      .start(object : OnDownloadListener {
        override fun onDownloadComplete() {
          builder.setContentText("Download complete")
          NotificationManagerCompat.from(applicationContext).notify(notificationId, builder.build())
          v?.findViewById<ProgressBar>(R.id.fileDownloadLoading)?.visibility = View.GONE
          v?.findViewById<ImageView>(R.id.fileDownloadSuccess)?.visibility = View.VISIBLE
          try {
            // Opens the file as soon as it finishes downloading. If no app can view it, the
            // exception is caught and only the notification and the success icon remain.
            startActivity(intent)
          } catch (e: ActivityNotFoundException) {
          }
        }

        override fun onError(error: Error?) {
          builder.setContentText("Download Error")
          NotificationManagerCompat.from(applicationContext).notify(notificationId, builder.build())
          v?.findViewById<ProgressBar>(R.id.fileDownloadLoading)?.visibility = View.GONE
          v?.findViewById<ImageView>(R.id.fileDownloadError)?.visibility = View.VISIBLE
        }
      })
  }

  /**
   * Rebuilds the revision history from the response, or hides the section when the list is empty.
   */
  override fun fetchRevisionResponse(response: RevisionResponse) {
    if (response.data.isNotEmpty()) {
      listRevision.clear()
      findViewById<LinearLayout>(R.id.revisionWrapper).visibility = View.VISIBLE
      for (values in response.data) {
        listRevision.add(
          ApproverData(
            getString(R.string.claim),
            values.created_at,
            values.approved_note,
            values.approved_status, values.name, values.account_id, true
          )
        )
      }
      findViewById<RecyclerView>(R.id.rv_revision).layoutManager =
        LinearLayoutManager(this, RecyclerView.VERTICAL, false)

      // Passes owner ID 0, unlike the approval list, and attaches no edit listener.
      adapterRevision = ApprovalHistoryAdapter(listRevision, 0, this)
      findViewById<RecyclerView>(R.id.rv_revision).adapter = adapterRevision
      adapterRevision!!.notifyDataSetChanged()
    } else {
      findViewById<LinearLayout>(R.id.revisionWrapper).visibility = View.GONE
    }
  }

  /**
   * The first row is the claim itself: its date, the claimer's name, the claim's approvalStatus
   * and the account ID from PrefsHelperB. One row follows for each approver. approvalStatus,
   * createdAt, userName and approver must all be non-null here.
   */
  private fun setApprover(approver: List<ApproverDetail>?) {
    listApprover.clear()
    listApprover.add(ApproverData(
      getString(R.string.claim),
      createdAt!!,
      "",
      approvalStatus as Int,
      userName!!,
      PrefsHelperB.getAccountId()!!.toInt(),
      false
    ))
    for (values in approver!!) {
      listApprover.add(ApproverData(
        getString(R.string.claim),
        values.approvedDate,
        values.approvedNote,
        values.approvedStatus,
        values.name,
        values.accountId,
        true
      ))
    }
    findViewById<RecyclerView>(R.id.rv_approval).layoutManager =
      LinearLayoutManager(this, RecyclerView.VERTICAL, false)

    // Receives the claimer's account ID. Tapping edit on a row opens the edit screen for the
    // stored claimId.
    adapterApproval = ApprovalHistoryAdapter(listApprover, accIdRequest, this)
    adapterApproval!!.setOnItemClickListener(object : ApprovalHistoryAdapter.OnItemClickListener {
      override fun onTapEdit(v: View, obj: ApproverData, pos: Int) {
        addEditClaimPage(claimId)
      }
    })
    findViewById<RecyclerView>(R.id.rv_approval).adapter = adapterApproval
    adapterApproval!!.notifyDataSetChanged()
  }

  /**
   * Opens a single image URL in the image viewer, with no transition animation.
   */
  override fun openImageDialog(url: String) {
    val i = Intent(applicationContext, LeaveAttachmentImage::class.java)
    i.putExtra("URL_IMAGE", url)
    startActivity(i)
    overridePendingTransition(0, 0)
  }

  /**
   * Only the detail presenter's onDestroy is called here.
   */
  override fun onDestroy() {
    presenter.onDestroy()
    super.onDestroy()
  }

  /**
   * Wraps the base context through AppInfo.getBaseContextLanguage before the activity uses it.
   */
  override fun attachBaseContext(newBase: Context) {
    super.attachBaseContext(AppInfo.getBaseContextLanguage(newBase))
  }

  private fun gotoWebView(url: String, fileName: String) {
    val intent = Intent(this, WebViewActivity::class.java)
    intent.putExtra("URL_FILE", url)
    intent.putExtra("TEXT_TITLE", fileName)
    this.startActivity(intent)
  }

  fun setOnClickListener() {
    findViewById<LinearLayout>(R.id.detail_buttonBack).setOnClickListener { finish() }
  }

  /**
   * Reloads the detail after an action and sets RESULT_OK for the activity that started this one.
   */
  override fun finishActivityDetail() {
    refreshDetail()
    setResult(RESULT_OK)
  }

  override fun showToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
  }

  /**
   * Reloads only after the edit screen started with request code 102 returns RESULT_OK.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == 102 && resultCode == RESULT_OK) {
      refreshDetail()
    }
  }
}

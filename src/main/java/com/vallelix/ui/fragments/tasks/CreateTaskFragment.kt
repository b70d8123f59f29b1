/*
 * Builds a screen that creates a task for one user or for a chosen recipient, or edits an existing
 * task when the navigation arguments carry a task id and the task type NONE. The title, recipient,
 * deadline and attachment ids live in fragment fields, and the setters of some fields refresh the
 * send menu item and the deadline views. CreateTaskViewModel fetches, uploads and saves, then
 * pushes CreateTaskState back to onChanged, which copies that state into the fields and views.
 * Camera, gallery and file picks go through PermissionObserver and AttachmentObserver, whose
 * LiveData results start uploads, and recipient screens return through activity result launchers.
 * Setup runs across onCreate, onCreateView and onViewCreated, and listeners registered early use
 * the injected view model and network eid only once they fire.
 */
package com.vallelix.ui.fragments.tasks

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.HorizontalComposeAttachmentDelegate
import com.vallelix.controller.adapter.delegates.VerticalComposeAttachmentDelegate
import com.vallelix.controller.recipient.RecipientViewHolder
import com.vallelix.extensions.DATE_FORMATTER_MONTH_DAY_YEAR
import com.vallelix.extensions.format
import com.vallelix.extensions.loadNetworkImageWithCropping
import com.vallelix.extensions.setVisible
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.ui.activities.SelectRecipientActivity
import com.vallelix.ui.activities.SelectUsersActivity
import com.vallelix.usecase.IconStringProvider
import com.vallelix.usecase.StringProvider
import com.vallelix.util.AttachmentObserver
import com.vallelix.util.ImageUtils
import com.vallelix.util.NetworkColors
import com.vallelix.util.PermissionObserver
import com.vallelix.util.PermissionUtil
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.TypefaceUtils
import com.vallelix.util.UiUtils
import com.vallelix.viewmodel.ViewBindingDelegate
import com.vallelix.viewmodel.tasks.CreateTaskState
import com.vallelix.viewmodel.tasks.CreateTaskViewModel
import dagger.android.support.AndroidSupportInjection
import java.util.Calendar
import javax.inject.Inject
import nl.vallelix.flexjet.R
import nl.vallelix.vallelix.databinding.FragmentTaskCreateBinding
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId

/**
 * Acts as its own observer of the view model's state, so every emitted CreateTaskState arrives in
 * onChanged.
 */
class CreateTaskFragment : Fragment(), Observer<CreateTaskState> {
    private val binding by ViewBindingDelegate(FragmentTaskCreateBinding::inflate)
    private lateinit var viewModel: CreateTaskViewModel
    private lateinit var networkEid: String
    private lateinit var selectedIndividualRecipientLauncher: ActivityResultLauncher<Intent>
    private lateinit var selectedRecipientLauncher: ActivityResultLauncher<Intent>
    val args: CreateTaskFragmentArgs by navArgs()
    private lateinit var permissionObserver: PermissionObserver
    private lateinit var attachmentObserver: AttachmentObserver
    private val imagesAdapter: DelegatableAdapter = DelegatableAdapter()
    private val filesAdapter: DelegatableAdapter = DelegatableAdapter()
    private var taskId: String? = null
    /**
     * Holds the ids of finished uploads as last reported by the state; the create and edit calls
     * send this list.
     */
    private var taskAttachmentIds: List<String> = emptyList()

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    @Inject
    lateinit var stringProvider: StringProvider

    @Inject
    lateinit var iconStringProvider: IconStringProvider

    /**
     * Setting the recipient, whether from the state or from the group picker result, re-checks
     * whether the send item may be enabled.
     */
    private var taskRecipientId: String? = null
        set(value) {
            field = value
            updateSendMenuItem()
        }

    /**
     * The setter touches the binding, so it may only be assigned once the view exists; a null
     * value hides the date and time texts and shows the selection prompt.
     */
    private var taskDeadline: LocalDateTime? = null
        set(value) {
            field = value
            updateTaskDeadlineLayouts(value)
        }

    /**
     * Stays null until onCreateOptionsMenu runs, so earlier refreshes of the send item do nothing.
     */
    private var createTaskMenuItem: MenuItem? = null
    /**
     * True while the state is anything other than CAN_CREATE, which keeps the send item disabled
     * during fetches, uploads and saves.
     */
    private var taskOperationsInProgress: Boolean = false
        set(value) {
            field = value
            updateSendMenuItem()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both observers register their contracts with the activity's registry, so they are
        // created here before any view setup uses them.
        permissionObserver = PermissionObserver(requireActivity().activityResultRegistry)
        attachmentObserver = AttachmentObserver(requireActivity().activityResultRegistry)
        taskId = args.taskId
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // Injection happens here, after onCreateView has already run, so code in onCreateView may
        // only reach viewModel or networkEid inside listeners that fire later.
        AndroidSupportInjection.inject(this)
        viewModel = ViewModelProvider(this, viewModelsFactory).get(CreateTaskViewModel::class.java)
        viewModel.observeUiState(this, this)
        // Without a stored network eid the screen closes immediately and sets up nothing more.
        sharedStorageUtils.getNetworkEid()?.let {
            networkEid = it
        } ?: run {
            findNavController().popBackStack()
            return
        }
        initView()
        setTitle()
        // Typing changes the title length, which is one of the three conditions for enabling the
        // send item.
        binding.taskTitleEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateSendMenuItem()
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Adding the observers to the fragment lifecycle lets them react to lifecycle events.
        lifecycle.addObserver(permissionObserver)
        lifecycle.addObserver(attachmentObserver)

        // registerForActivityResult must be called before the fragment is started, and
        // onCreateView runs before that, so both launchers are registered here.
        registerTaskDeadlineCallbacks()
        registerRecipientClickListeners()
        registerIndividualRecipientLauncher()
        registerSelectGroupRecipientLauncher()
        updateEditTaskViewsOpacity()
        initAttachmentsUi()

        observePermissionGrant()
        observeAttachmentSelection()

        return binding.root
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_create_task, menu)
        createTaskMenuItem = menu.findItem(R.id.createTask)
    }

    /**
     * With type NONE the screen saves edits to taskId; any other type creates a new task and needs
     * a recipient. A missing recipient or task id makes the tap do nothing, and the super result
     * is returned in every case.
     */
    @Suppress("ReturnCount")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.createTask -> {
                if (args.taskType != TaskType.NONE) {
                    taskRecipientId?.let {
                        viewModel.createTask(
                            networkEid,
                            it,
                            args.taskType.recipientType,
                            binding.taskTitleEditText.text.toString(),
                            args.taskType.type,
                            taskAttachmentIds,
                            taskDeadline,
                        )
                    }
                } else {
                    taskId?.let { taskId ->
                        viewModel.editTask(
                            networkEid,
                            taskId,
                            taskDeadline,
                            binding.taskTitleEditText.text.toString(),
                            taskAttachmentIds
                        )
                    }
                }
                return super.onOptionsItemSelected(item)
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Unregisters both recipient launchers so their callbacks are not kept past the fragment's
     * life.
     */
    override fun onDestroy() {
        super.onDestroy()
        selectedRecipientLauncher.unregister()
        selectedIndividualRecipientLauncher.unregister()
    }

    /**
     * A finished save or a failed fetch closes the screen; every other status refreshes recipient,
     * attachments, title, deadline and the limit message from the state.
     */
    override fun onChanged(uiState: CreateTaskState?) {
        if (uiState == null) return
        when (uiState.status) {
            CreateTaskState.Status.TASK_END_OPERATION_COMPLETED,
            CreateTaskState.Status.ERROR_FETCHING_TASK -> findNavController().popBackStack()
            else -> {
                // A user in the state, such as the one loaded after individual selection, becomes
                // the recipient and swaps the placeholder group for the assigned-user group.
                uiState.userModel?.let { user ->
                    taskRecipientId = user.eid
                    binding.avatarImageView.target.loadNetworkImageWithCropping(user.avatarUrl)
                    binding.assignedToNameTextView.text = user.assignToText

                    binding.assignToGroup.isGone = true
                    binding.assignToIdGroup.isVisible = true
                }
                taskAttachmentIds = uiState.attachmentIds
                // Example: a status of CAN_CREATE gives false and lets the send item enable; any
                // other status gives true and disables it.
                val isTaskInOperation =
                    uiState.status != CreateTaskState.Status.CAN_CREATE
                taskOperationsInProgress = isTaskInOperation
                uiState.editTaskTitle.get(uiState)?.let { taskTitle ->
                    binding.taskTitleEditText.setText(taskTitle)
                }
                // Converts the date's epoch milliseconds to a local date-time in the device's
                // zone, and the deadline setter then redraws the date and time views.
                uiState.editTaskDeadLine.get(uiState)?.let { date ->
                    taskDeadline = LocalDateTime.ofInstant(
                        Instant.ofEpochMilli(date.time),
                        ZoneId.systemDefault()
                    )
                }
                renderAttachments(uiState)
                updateMaxAttachmentsLayout(uiState)
            }
        }
    }

    /**
     * With 5 attachments and a maximum of 5, the attach button hides and the limit message shows
     * the maximum; with 4 of 5 the button stays and the message hides.
     */
    private fun updateMaxAttachmentsLayout(uiState: CreateTaskState) {
        val hasAttachmentLimitReached =
            uiState.attachmentCount >= uiState.maxAttachmentCount
        binding.attachImageButton.setVisible(!hasAttachmentLimitReached)
        binding.maxAttachmentTextView.setVisible(hasAttachmentLimitReached)

        if (hasAttachmentLimitReached) {
            binding.maxAttachmentTextView.text = getString(
                R.string.ATTACHMENT_LIMIT_MESSAGE,
                uiState.maxAttachmentCount.toString()
            )
        }
    }

    /**
     * Only SHARED and INDIVIDUAL have their own titles; every other type, NONE included, gets the
     * split task title.
     */
    private fun setTitle() {
        val taskTypeTitle = when (args.taskType) {
            TaskType.SHARED -> R.string.CREATE_SHARED_TASK
            TaskType.INDIVIDUAL -> R.string.CREATE_INDIVIDUAL_TASK
            else -> R.string.CREATE_SPLIT_TASK
        }

        val appCompatActivity = requireActivity() as? AppCompatActivity
        appCompatActivity?.supportActionBar?.let {
            it.setTitle(taskTypeTitle)
        }
    }

    /**
     * The individual flow shows the assigned-user group at once and loads data. Other types show
     * the placeholder group only while no recipient is set, with a users icon tinted in the
     * network toolbar color.
     */
    private fun initView() {
        when (args.taskType) {
            TaskType.INDIVIDUAL -> {
                binding.assignToIdGroup.isVisible = true
                viewModel.loadData()
            }
            else -> {
                binding.assignToGroup.isVisible = taskRecipientId == null
                binding.iconTextView.apply {
                    isVisible = true
                    text = iconStringProvider.getUsers()
                    typeface = TypefaceUtils.getTypefaceAwesome(activity)
                    backgroundTintList = ColorStateList.valueOf(
                        NetworkColors.getInstance().toolbarBgColor
                    )
                }
            }
        }

        // A task id means editing, so its details are fetched to fill the title, deadline and
        // attachments through onChanged.
        taskId?.let { taskId ->
            viewModel.fetchTaskDetails(networkEid, taskId)
        }
        viewModel.subscribeForUploads()
    }

    /**
     * Each adapter's delete action calls deleteUpload with the attachment id as a Long, and the
     * lists refresh when the next state arrives.
     */
    private fun initAttachmentsUi() {
        imagesAdapter.addDelegate(
            HorizontalComposeAttachmentDelegate { attachment ->
                viewModel.deleteUpload(networkEid, attachment.id.toLong())
            })

        filesAdapter.addDelegate(
            VerticalComposeAttachmentDelegate { attachment ->
                viewModel.deleteUpload(networkEid, attachment.id.toLong())
            })

        // Images scroll horizontally and files vertically, each in its own list.
        with(binding) {
            imagesRecyclerView.layoutManager = LinearLayoutManager(
                requireContext(),
                RecyclerView.HORIZONTAL, false
            )

            filesRecyclerView.layoutManager = LinearLayoutManager(
                requireContext(),
                RecyclerView.VERTICAL, false
            )

            imagesRecyclerView.adapter = imagesAdapter
            filesRecyclerView.adapter = filesAdapter
        }
    }

    /**
     * Each list is diffed against its current items, so only changed rows update, and the
     * attachment menu is rebuilt on every state.
     */
    private fun renderAttachments(uiState: CreateTaskState) {
        imagesAdapter.setItemsWithDiffs(
            uiState.imagesAndVideos,
            CommonDiffUtilCallback(imagesAdapter.items, uiState.imagesAndVideos)
        )
        filesAdapter.setItemsWithDiffs(
            uiState.files,
            CommonDiffUtilCallback(filesAdapter.items, uiState.files)
        )
        initAttachmentsPopupMenu()
    }

    /**
     * The menu is anchored to the attach button, looked up in the fragment's view; that lookup
     * returns null when no view exists.
     */
    private fun initAttachmentsPopupMenu() {
        UiUtils.createPopupMenu(
            requireActivity(),
            R.menu.menu_attachments_message_update,
            view?.findViewById(nl.vallelix.vallelix.R.id.attachImageButton),
            menuCallBack
        )
    }

    /**
     * Each known item returns true to mark the click handled, and unknown items return false. When
     * the camera permission check fails, capture is left to observePermissionGrant, which runs
     * once the permission result arrives.
     */
    private val menuCallBack = PopupMenu.OnMenuItemClickListener { item ->
        when (item?.itemId) {
            R.id.action_take_photo -> {
                if (PermissionUtil.ensureCameraPermission(requireActivity(), permissionObserver))
                    attachmentObserver.captureImage(
                        ImageUtils.getCaptureImageUri(
                            requireContext()
                        )
                    )
                true
            }
            R.id.action_add_image -> {
                attachmentObserver.pickUpImage()
                true
            }
            R.id.action_add_video -> {
                attachmentObserver.pickUpVideo()
                true
            }
            R.id.action_add_file -> {
                attachmentObserver.pickUpFile()
                true
            }
            else -> false
        }
    }

    /**
     * A missing CAMERA entry counts as denied, and capture starts only when the result and a fresh
     * permission check both allow it.
     */
    private fun observePermissionGrant() {
        permissionObserver.permissionResult.observe(
            viewLifecycleOwner
        ) { resultMap ->
            val cameraPermissionGranted = resultMap[Manifest.permission.CAMERA] ?: false
            if (cameraPermissionGranted && PermissionUtil.hasCameraPermission(activity)) {
                attachmentObserver.captureImage(ImageUtils.getCaptureImageUri(requireContext()))
            }
        }
    }

    private fun observeAttachmentSelection() {
        attachmentObserver.attachmentResult.observe(
            viewLifecycleOwner
        ) { result ->
            // Request type 0 is an image, 1 a video, anything else a file
            val requestTypeName = when (result.requestType) {
                0 -> "image"
                1 -> "video"
                else -> "file"
            }
            // The upload takes the content URI as a string together with the type name chosen
            // above.
            viewModel.uploadFile(result.uri.toString(), networkEid, requestTypeName)
        }
    }

    /**
     * Only the first selected eid is used; this callback does not set the recipient itself, and
     * onChanged sets it once the state carries the fetched user.
     */
    private fun registerIndividualRecipientLauncher() {
        selectedIndividualRecipientLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    result.data?.let { intent ->
                        val resultList = intent.getStringArrayListExtra("SELECTED_USERS_EIDS")
                        val recipientId = resultList?.firstOrNull()
                        recipientId?.run {
                            viewModel.fetchSelectedUser(networkEid, recipientId)
                        }
                    }
                }
            }
    }

    /**
     * The group picker returns eid, name and icon URL directly, so the recipient and the views are
     * set here without a round trip through the view model. A missing eid extra leaves the
     * recipient null and the send item disabled.
     */
    private fun registerSelectGroupRecipientLauncher() {
        selectedRecipientLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    result.data?.let { intent ->
                        taskRecipientId =
                            intent.getStringExtra("RECIPIENT_EID")
                        val recipientName =
                            intent.getStringExtra("RECIPIENT_NAME")
                        val recipientUrl =
                            intent.getStringExtra("RECIPIENT_ICON_URL")
                        binding.assignedToNameTextView.text = recipientName
                        // A blank or missing icon URL leaves the current avatar in place.
                        recipientUrl?.takeIf { it.isNotBlank() }?.run {
                            binding.avatarImageView.target.loadNetworkImageWithCropping(recipientUrl)
                        }
                        binding.assignToGroup.isGone = true
                        binding.assignToIdGroup.isVisible = true
                    }
                }
            }
    }

    /**
     * Opens the user list unsorted; the result arrives in the individual recipient launcher.
     */
    private fun openSelectUserScreen() {
        val intent = SelectUsersActivity.newIntent(
            context = requireContext(),
            networkEid = networkEid,
            toolbarTitle = getString(R.string.TASKS_ASSIGN_TO_TITLE),
            sorted = false
        )
        selectedIndividualRecipientLauncher.launch(intent)
    }

    /**
     * Network recipients are excluded from the list, so a task cannot be assigned to a whole
     * network.
     */
    private fun openSelectGroupRecipientScreen() {
        val intentLaunchSelectRecipientActivity = SelectRecipientActivity.getStartIntent(
            context = requireContext(),
            networkEid = networkEid,
            launchMode = MessageModel.Type.TASK.type,
            excludedRecipientTypes = listOf(RecipientViewHolder.Type.NETWORK.recipientType),
            title = getString(R.string.TASKS_ASSIGN_TO_TITLE)
        )
        selectedRecipientLauncher.launch(intentLaunchSelectRecipientActivity)
    }

    /**
     * Example: recipient "abc", title "x" and no operation running enables the item; an empty
     * title, an empty recipient or a running operation disables it.
     */
    private fun updateSendMenuItem() {
        createTaskMenuItem?.isEnabled = taskRecipientId.isNullOrEmpty()
            .not() && binding.taskTitleEditText.length() > 0 && taskOperationsInProgress.not()
    }

    /**
     * Reads the taskDeadline field for the time text, which matches the parameter because the
     * setter assigns the field first.
     */
    private fun updateTaskDeadlineLayouts(deadline: LocalDateTime?) {
        val deadlineMissing = deadline == null
        binding.dueDateSelectionTextView.setVisible(deadlineMissing)
        binding.dueDateDateTextView.setVisible(!deadlineMissing)
        binding.dueDateTimeTextView.setVisible(!deadlineMissing)
        binding.dateSelectionClearButton.setVisible(!deadlineMissing)

        deadline?.let {
            binding.dueDateDateTextView.text = it.format(DATE_FORMATTER_MONTH_DAY_YEAR)
        }

        // The time text is written here in edit mode, and cleared with the deadline. Otherwise it
        // comes from the time picker.
        if (taskId != null || deadline == null) {
            binding.dueDateTimeTextView.text =
                taskDeadline?.toLocalTime()?.let { time ->
                    time.format(DateFormat.is24HourFormat(context))
                }
        }
    }

    /**
     * The clear button sets the deadline to null, and its setter hides the date and time texts
     * again.
     */
    private fun registerTaskDeadlineCallbacks() {
        with(binding) {
            dueDateSelectionTextView.setOnClickListener {
                openDatePicker()
            }
            dateSelectionClearButton.setOnClickListener {
                taskDeadline = null
            }

            dueDateDateTextView.setOnClickListener {
                openDatePicker()
            }

            dueDateTimeTextView.setOnClickListener {
                openTimePicker()
            }
        }
    }

    /**
     * Opens on the current deadline or on today. DatePicker months start at 0 and LocalDateTime
     * months at 1, so a picked index of 2 becomes monthValue 3. An existing deadline keeps its
     * time of day, and a new one defaults to 23:59.
     */
    private fun openDatePicker() {
        val initialDate = taskDeadline ?: LocalDateTime.now()
        val datePicker = DatePickerDialog(
            requireContext(), R.style.DatePickerTheme,
            { _, year, month, dayOfMonth ->
                taskDeadline = taskDeadline?.withYear(year)
                    ?.withMonth(month + 1)
                    ?.withDayOfMonth(dayOfMonth) ?: LocalDateTime.of(
                    year,
                    month + 1, dayOfMonth, 23, 59
                )
            },
            initialDate.year,
            initialDate.monthValue - 1,
            initialDate.dayOfMonth
        )
        // The lower bound is the current moment, so days before today cannot be picked.
        datePicker.datePicker.minDate = Calendar.getInstance().timeInMillis
        datePicker.show()
    }

    /**
     * With no deadline the callback leaves it null; the time text is only visible once a deadline
     * exists. Here the time text is written directly, because the deadline setter skips it in
     * create mode.
     */
    private fun openTimePicker() {
        val timePicker =
            TimePickerDialog(requireContext(), R.style.DatePickerTheme, { _, hour, minute ->
                taskDeadline = taskDeadline?.withHour(hour)?.withMinute(minute)
                binding.dueDateTimeTextView.text = taskDeadline?.toLocalTime()?.let { time ->
                    time.format(DateFormat.is24HourFormat(context))
                }
            },
                (taskDeadline?.toLocalTime())?.hour ?: 0,
                (taskDeadline?.toLocalTime())?.minute ?: 0,
                DateFormat.is24HourFormat(context)
            )

        timePicker.show()
    }

    /**
     * Listeners are set only when creating, so in edit mode the recipient cannot be changed.
     */
    private fun registerRecipientClickListeners() {
        if (taskId == null) {
            binding.recipientSelectionContainer.setOnClickListener {
                if (args.taskType == TaskType.INDIVIDUAL) {
                    openSelectUserScreen()
                } else {
                    openSelectGroupRecipientScreen()
                }
            }
        }
    }

    /**
     * In edit mode the fixed recipient's avatar and name are drawn at half opacity to show they
     * cannot be changed.
     */
    private fun updateEditTaskViewsOpacity() {
        if (taskId != null) {
            binding.avatarImageView.alpha = 0.5f
            binding.assignedToNameTextView.alpha = 0.5f
        }
    }
}

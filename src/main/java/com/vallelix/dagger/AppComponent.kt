/*
 * Wires the whole app with Dagger. AppComponent is built from the application Context and injects
 * the application. ScreensModule generates an injector for each listed activity and fragment.
 * AppModule supplies the shared objects, four qualified Rx schedulers, and the task interactors
 * and detail view model built by hand. ViewModelFactory turns providers into view models on
 * request. StubServer is a singleton and also serves as VallelixApi, so every consumer of either
 * binding gets the same instance.
 */
package com.vallelix.dagger

import android.content.ContentResolver
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.vallelix.VallelixApplication
import com.vallelix.module.data.api.VallelixApi
import com.vallelix.storage.repository.UserRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.storage.repository.task.TaskRepository
import com.vallelix.stubs.StubServer
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.SelectRecipientActivity
import com.vallelix.ui.activities.SelectUsersActivity
import com.vallelix.ui.fragments.settings.profile.ProfileNameSettingsFragment
import com.vallelix.ui.fragments.tasks.CreateTaskFragment
import com.vallelix.ui.fragments.tasks.TaskDetailFragment
import com.vallelix.ui.fragments.tasks.TasksFragment
import com.vallelix.ui.fragments.tasks.TasksListFragment
import com.vallelix.usecase.CheckPermissionsUseCase
import com.vallelix.usecase.DeleteTaskUseCase
import com.vallelix.usecase.DownloadFileRxUseCase
import com.vallelix.usecase.FetchAndStoreTaskUseCase
import com.vallelix.usecase.FetchAndStoreTasksUseCase
import com.vallelix.usecase.GetFeedbackFormUrlUseCase
import com.vallelix.usecase.ListenForTaskUpdatesUseCase
import com.vallelix.usecase.StringProvider
import com.vallelix.usecase.UpdateTaskStatusUseCase
import com.vallelix.util.DateUtil
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.FragmentBridgeViewModel
import com.vallelix.viewmodel.tasks.CreateTaskViewModel
import com.vallelix.viewmodel.tasks.TaskDetailInteractor
import com.vallelix.viewmodel.tasks.TaskDetailViewModel
import com.vallelix.viewmodel.tasks.TasksInteractor
import com.vallelix.viewmodel.tasks.TasksViewModel
import com.vallelix.viewmodel.user.ProfileSettingsViewModel
import dagger.BindsInstance
import dagger.Component
import dagger.Module
import dagger.Provides
import dagger.android.AndroidInjectionModule
import dagger.android.ContributesAndroidInjector
import dagger.android.support.AndroidSupportInjectionModule
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Qualifier
import javax.inject.Singleton

/**
 * These qualifiers tell apart four Scheduler bindings of one type; an unqualified Scheduler
 * request has no binding and fails at build time.
 */
@Qualifier annotation class IoScheduler
@Qualifier annotation class TimerScheduler
@Qualifier annotation class UiScheduler
@Qualifier annotation class SingleThreadScheduler

@Singleton
@Component(modules = [AndroidInjectionModule::class, AndroidSupportInjectionModule::class, AppModule::class, ScreensModule::class])
interface AppComponent {
    fun inject(application: VallelixApplication)

    /**
     * Exposed so the application can sign in against the same instance that backs VallelixApi.
     */
    fun stubServer(): StubServer

    @Component.Factory
    interface Factory {
        /**
         * The Context bound here is the application itself, passed in onCreate, and every Context
         * parameter below receives it.
         */
        fun create(@BindsInstance context: Context): AppComponent
    }
}

/**
 * Each method makes Dagger generate an injector for that screen; a screen not listed here fails
 * when it calls AndroidInjection.
 */
@Module
abstract class ScreensModule {
    @ContributesAndroidInjector abstract fun mainActivity(): MainActivity
    @ContributesAndroidInjector abstract fun selectUsersActivity(): SelectUsersActivity
    @ContributesAndroidInjector abstract fun selectRecipientActivity(): SelectRecipientActivity
    @ContributesAndroidInjector abstract fun tasksFragment(): TasksFragment
    @ContributesAndroidInjector abstract fun tasksListFragment(): TasksListFragment
    @ContributesAndroidInjector abstract fun createTaskFragment(): CreateTaskFragment
    @ContributesAndroidInjector abstract fun taskDetailFragment(): TaskDetailFragment
    @ContributesAndroidInjector abstract fun profileNameSettingsFragment(): ProfileNameSettingsFragment
}

@Module
class AppModule {
    /**
     * Singleton, so the api binding below and stubServer() return one instance.
     */
    @Provides @Singleton fun stubServer() = StubServer()

    /** No server can be had here: the app talks to its replacement. */
    @Provides fun api(server: StubServer): VallelixApi = server

    /**
     * One instance for the whole app, so every consumer reads the values the application writes at
     * start-up from the same object.
     */
    @Provides @Singleton fun sharedStorageUtils(context: Context) = SharedStorageUtils(context)

    /**
     * Unscoped: each request reads the resolver from the Context again.
     */
    @Provides fun contentResolver(context: Context): ContentResolver = context.contentResolver

    /**
     * Binds the factory below as the ViewModelProvider.Factory that screens receive.
     */
    @Provides fun viewModelFactory(factory: ViewModelFactory): ViewModelProvider.Factory = factory

    /**
     * Unbounded pool for blocking I/O work.
     */
    @Provides @IoScheduler fun ioScheduler(): Scheduler = Schedulers.io()

    /**
     * Computation pool, handed out as the timer scheduler.
     */
    @Provides @TimerScheduler fun timerScheduler(): Scheduler = Schedulers.computation()

    /**
     * Main-thread scheduler for delivering results to views.
     */
    @Provides @UiScheduler fun uiScheduler(): Scheduler = AndroidSchedulers.mainThread()

    /**
     * One shared thread, so work scheduled here runs in order, one item at a time; the detail view
     * model takes it as its reduce scheduler.
     */
    @Provides @SingleThreadScheduler fun singleThreadScheduler(): Scheduler = Schedulers.single()

    /**
     * Built by hand because it takes two qualified schedulers: I/O for work and computation for
     * timing. It is unscoped, so each request gets a new interactor.
     */
    @Provides
    @Suppress("LongParameterList")
    fun tasksInteractor(
        fetchAndStoreTasksUseCase: FetchAndStoreTasksUseCase,
        taskRepository: TaskRepository,
        listenForTaskUpdatesUseCase: ListenForTaskUpdatesUseCase,
        storageUtils: SharedStorageUtils,
        updateTaskStatusUseCase: UpdateTaskStatusUseCase,
        userRepository: UserRepository,
        @IoScheduler ioScheduler: Scheduler,
        @TimerScheduler timerScheduler: Scheduler,
        getFeedbackFormUrlUseCase: GetFeedbackFormUrlUseCase,
        featureToggleRepository: FeatureToggleRepository,
    ) = TasksInteractor(
        fetchAndStoreTasksUseCase, taskRepository, listenForTaskUpdatesUseCase, storageUtils, updateTaskStatusUseCase,
        userRepository, ioScheduler, timerScheduler, getFeedbackFormUrlUseCase, featureToggleRepository,
    )

    /**
     * Same pattern with the I/O scheduler only; each request builds a fresh interactor.
     */
    @Provides
    @Suppress("LongParameterList")
    fun taskDetailInteractor(
        taskRepository: TaskRepository,
        fetchAndStoreTaskUseCase: FetchAndStoreTaskUseCase,
        listenForTaskUpdatesUseCase: ListenForTaskUpdatesUseCase,
        storageUtils: SharedStorageUtils,
        updateTaskStatusUseCase: UpdateTaskStatusUseCase,
        deleteTaskUseCase: DeleteTaskUseCase,
        userRepository: UserRepository,
        @IoScheduler ioScheduler: Scheduler,
        checkPermissionsUseCase: CheckPermissionsUseCase,
        downloadFileRxUseCase: DownloadFileRxUseCase,
        featureToggleRepository: FeatureToggleRepository,
    ) = TaskDetailInteractor(
        taskRepository, fetchAndStoreTaskUseCase, listenForTaskUpdatesUseCase, storageUtils, updateTaskStatusUseCase,
        deleteTaskUseCase, userRepository, ioScheduler, checkPermissionsUseCase, downloadFileRxUseCase, featureToggleRepository,
    )

    /**
     * The UI scheduler and the single-thread reduce scheduler are passed in that order; swapping
     * them would run reduce steps on the main thread.
     */
    @Provides
    fun taskDetailViewModel(
        interactor: TaskDetailInteractor,
        storageUtils: SharedStorageUtils,
        stringProvider: StringProvider,
        @UiScheduler uiScheduler: Scheduler,
        @SingleThreadScheduler reduceScheduler: Scheduler,
        dateUtil: DateUtil,
    ) = TaskDetailViewModel(interactor, storageUtils, stringProvider, uiScheduler, reduceScheduler, dateUtil)
}

/** The one factory of every view model in the app. */
class ViewModelFactory @Inject constructor(
    private val tasks: Provider<TasksViewModel>,
    private val taskDetail: Provider<TaskDetailViewModel>,
    private val createTask: Provider<CreateTaskViewModel>,
    private val profileSettings: Provider<ProfileSettingsViewModel>,
    private val fragmentBridge: Provider<FragmentBridgeViewModel>,
) : ViewModelProvider.Factory {
    /**
     * Picks the provider by exact class and calls get() only after a match, so each call builds a
     * fresh instance; ViewModelProvider caches it per owner. An unlisted class throws
     * IllegalArgumentException naming it.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        TasksViewModel::class.java -> tasks
        TaskDetailViewModel::class.java -> taskDetail
        CreateTaskViewModel::class.java -> createTask
        ProfileSettingsViewModel::class.java -> profileSettings
        FragmentBridgeViewModel::class.java -> fragmentBridge
        else -> throw IllegalArgumentException("No view model $modelClass")
    }.get() as T
}

/*
 * Defines the Dagger component tree that Hilt uses for this app, rooted at SingletonC. The builder
 * modules set the nesting, not the class nesting. SingletonC installs the modules for
 * ActivityRetainedC and ServiceC; ActivityRetainedC installs those for ActivityC and ViewModelC;
 * ActivityC installs those for FragmentC and ViewC; and FragmentC installs the one for
 * ViewWithFragmentC. A child sees every binding of its ancestors, so it can only be built from a
 * parent that already exists. The injector and entry-point interfaces on each component decide
 * which graph each Android class draws its dependencies from.
 */
package com.elberia.tiduan;

import com.elberia.tiduan.core.apple.AppleAuthCallbackActivity;
import com.elberia.tiduan.core.apple.AppleAuthModule;
import com.elberia.tiduan.core.di.NetworkModule;
import com.elberia.tiduan.core.di.StorageModule;
import com.elberia.tiduan.core.notification.TiduanCheckInReminderAlarmReceiver_GeneratedInjector;
import com.elberia.tiduan.core.notification.TiduanNotificationModule;
import com.elberia.tiduan.core.session.SessionModule;
import com.elberia.tiduan.core.wechat.WeChatAuthModule;
import com.elberia.tiduan.core.wechat.WeChatEntryActivity;
import com.elberia.tiduan.feature.app.TiduanAppViewModel_HiltModules;
import com.elberia.tiduan.feature.auth.LoginViewModel_HiltModules;
import com.elberia.tiduan.feature.auth.PhoneSignInViewModel_HiltModules;
import com.elberia.tiduan.feature.home.TiduanHomeViewModel_HiltModules;
import com.elberia.tiduan.feature.profile.ProfileSetupViewModel_HiltModules;
import com.elberia.tiduan.feature.profile.ProfileViewModel_HiltModules;
import com.elberia.tiduan.feature.teams.TeamCheckInDetailViewModel_HiltModules;
import com.elberia.tiduan.feature.teams.TeamCreateJoinViewModel_HiltModules;
import com.elberia.tiduan.feature.teams.TeamCurrentMemberEditViewModel_HiltModules;
import com.elberia.tiduan.feature.teams.TeamInfoViewModel_HiltModules;
import com.elberia.tiduan.feature.teams.TeamInviteSettingsViewModel_HiltModules;
import com.elberia.tiduan.feature.teams.TeamListViewModel_HiltModules;
import com.elberia.tiduan.feature.teams.TeamMemberManagementViewModel_HiltModules;
import com.elberia.tiduan.feature.teams.TeamNotificationTaskListPrimerViewModel_HiltModules;
import com.elberia.tiduan.feature.teams.TeamPlanFormViewModel_HiltModules;
import com.elberia.tiduan.feature.teams.TeamPlanListViewModel_HiltModules;
import com.elberia.tiduan.feature.teams.TeamProfileEditViewModel_HiltModules;
import com.elberia.tiduan.feature.teams.TeamTaskDetailViewModel_HiltModules;
import com.elberia.tiduan.feature.teams.TeamTaskFormViewModel_HiltModules;
import com.elberia.tiduan.feature.teams.TeamTaskListViewModel_HiltModules;
import com.elberia.tiduan.feature.teams.TeamTransferViewModel_HiltModules;
import com.elberia.tiduan.feature.teams.TiduanMembershipViewModel_HiltModules;
import com.elberia.tiduan.feature.teams.TiduanProjectCreationAccessViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import jakarta.inject.Singleton;

/**
 * Serves only as a holder for the nested modules and components, and its private constructor keeps
 * it from being instantiated.
 */
public final class TiduanApplication_HiltComponents {
  private TiduanApplication_HiltComponents() {
  }

  /**
   * Listing ServiceC under subcomponents makes it a child of the component that installs this
   * module, here SingletonC. The binding exposes its builder under the generic
   * ServiceComponentBuilder type, which is what ServiceComponentManager asks for through
   * SingletonC's entry point.
   */
  @dagger.Module(
      subcomponents = TiduanApplication_HiltComponents.ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * SingletonC installs this module, so each ActivityRetainedC is created from the app-wide graph
   * and can use any binding in it.
   */
  @dagger.Module(
      subcomponents = TiduanApplication_HiltComponents.ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * ActivityRetainedC installs this module, so ActivityC sits below it and activity bindings can
   * use retained-scope objects. ActivityComponentManager reaches this builder through
   * ActivityRetainedC's entry point.
   */
  @dagger.Module(
      subcomponents = TiduanApplication_HiltComponents.ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * ViewModelC also hangs below ActivityRetainedC, as a sibling of ActivityC rather than its
   * child, so ViewModels cannot depend on activity-level bindings.
   */
  @dagger.Module(
      subcomponents = TiduanApplication_HiltComponents.ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * ActivityC installs this module, which places ViewC directly below the activity.
   * ViewComponentManager builds it through the generic builder type bound here.
   */
  @dagger.Module(
      subcomponents = TiduanApplication_HiltComponents.ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * FragmentC sits under ActivityC, so fragment bindings can use everything the hosting activity's
   * graph provides.
   */
  @dagger.Module(
      subcomponents = TiduanApplication_HiltComponents.FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * FragmentC installs this module, so ViewWithFragmentC sits below FragmentC rather than
   * ActivityC and can see the fragment's bindings.
   */
  @dagger.Module(
      subcomponents = TiduanApplication_HiltComponents.ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Declares no modules and no injector interfaces, so it offers only the bindings it inherits
   * from SingletonC.
   */
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent,
      GeneratedComponent {
    /**
     * Dagger implements this builder, and ServiceCBuilderModule rebinds it to the generic type
     * that Hilt's service manager requests.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Each KeyModule marks one ViewModel as one the Hilt factory should create rather than hand to
   * the default factory, and its BindsModule partner sits in ViewModelC. Both lists name the same
   * ViewModels. The lifecycle and SavedStateHandle modules are shared by the ViewModels of one
   * activity. The ActivityRetainedScoped annotation means bindings with that scope live as long as
   * this component, across the activity's configuration changes.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          LoginViewModel_HiltModules.KeyModule.class,
          PhoneSignInViewModel_HiltModules.KeyModule.class,
          ProfileSetupViewModel_HiltModules.KeyModule.class,
          ProfileViewModel_HiltModules.KeyModule.class,
          TeamCheckInDetailViewModel_HiltModules.KeyModule.class,
          TeamCreateJoinViewModel_HiltModules.KeyModule.class,
          TeamCurrentMemberEditViewModel_HiltModules.KeyModule.class,
          TeamInfoViewModel_HiltModules.KeyModule.class,
          TeamInviteSettingsViewModel_HiltModules.KeyModule.class,
          TeamListViewModel_HiltModules.KeyModule.class,
          TeamMemberManagementViewModel_HiltModules.KeyModule.class,
          TeamNotificationTaskListPrimerViewModel_HiltModules.KeyModule.class,
          TeamPlanFormViewModel_HiltModules.KeyModule.class,
          TeamPlanListViewModel_HiltModules.KeyModule.class,
          TeamProfileEditViewModel_HiltModules.KeyModule.class,
          TeamTaskDetailViewModel_HiltModules.KeyModule.class,
          TeamTaskFormViewModel_HiltModules.KeyModule.class,
          TeamTaskListViewModel_HiltModules.KeyModule.class,
          TeamTransferViewModel_HiltModules.KeyModule.class,
          TiduanAppViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          TiduanHomeViewModel_HiltModules.KeyModule.class,
          TiduanMembershipViewModel_HiltModules.KeyModule.class,
          TiduanProjectCreationAccessViewModel_HiltModules.KeyModule.class
      }
  )
  @dagger.hilt.android.scopes.ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      GeneratedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Implementing MainActivity_GeneratedInjector is what injects MainActivity's fields from this
   * graph. The ViewModel entry points let the activity swap its default ViewModel factory for the
   * Hilt one, which consults the KeyModule keys.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Each BindsModule adds one ViewModel to the map that HiltViewModelFactory reads through
   * ViewModelFactoriesEntryPoint. A new ViewModelC is built for each ViewModel it creates, so
   * unscoped bindings here are not shared between ViewModels.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          LoginViewModel_HiltModules.BindsModule.class,
          PhoneSignInViewModel_HiltModules.BindsModule.class,
          ProfileSetupViewModel_HiltModules.BindsModule.class,
          ProfileViewModel_HiltModules.BindsModule.class,
          TeamCheckInDetailViewModel_HiltModules.BindsModule.class,
          TeamCreateJoinViewModel_HiltModules.BindsModule.class,
          TeamCurrentMemberEditViewModel_HiltModules.BindsModule.class,
          TeamInfoViewModel_HiltModules.BindsModule.class,
          TeamInviteSettingsViewModel_HiltModules.BindsModule.class,
          TeamListViewModel_HiltModules.BindsModule.class,
          TeamMemberManagementViewModel_HiltModules.BindsModule.class,
          TeamNotificationTaskListPrimerViewModel_HiltModules.BindsModule.class,
          TeamPlanFormViewModel_HiltModules.BindsModule.class,
          TeamPlanListViewModel_HiltModules.BindsModule.class,
          TeamProfileEditViewModel_HiltModules.BindsModule.class,
          TeamTaskDetailViewModel_HiltModules.BindsModule.class,
          TeamTaskFormViewModel_HiltModules.BindsModule.class,
          TeamTaskListViewModel_HiltModules.BindsModule.class,
          TeamTransferViewModel_HiltModules.BindsModule.class,
          TiduanAppViewModel_HiltModules.BindsModule.class,
          TiduanHomeViewModel_HiltModules.BindsModule.class,
          TiduanMembershipViewModel_HiltModules.BindsModule.class,
          TiduanProjectCreationAccessViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * ViewC, like ViewWithFragmentC, declares no modules and simply passes through the bindings of
   * its parent.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * The entry points let a fragment pick up the Hilt ViewModel factory, and let views inflated
   * inside it build their ViewWithFragmentC.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  @Component(
      modules = {
          AppleAuthModule.class,
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          NetworkModule.class,
          SessionModule.class,
          StorageModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          TiduanNotificationModule.class,
          WeChatAuthModule.class
      }
  )
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements TiduanApplication_GeneratedInjector,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      SingletonComponent,
      GeneratedComponent,
      AppleAuthCallbackActivity.AppleAuthEntryPoint,
      TiduanCheckInReminderAlarmReceiver_GeneratedInjector,
      WeChatEntryActivity.WeChatEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint {
  }
}

/*
 * Hosts the navigation graph under a shared toolbar. Screens publish an ActivityConfiguration
 * through the activity-scoped FragmentBridgeViewModel, and the activity applies it to the toolbar.
 * The options menu opens profile settings, and the up button navigates back.
 */
package com.vallelix.ui.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.vallelix.extensions.setVisible
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import dagger.android.AndroidInjection
import javax.inject.Inject
import nl.vallelix.flexjet.R

class MainActivity : AppCompatActivity(), BridgeViewModel {
    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    /**
     * Looked up on each use, since the nav host fragment exists only after setContentView.
     */
    private val navController: NavController
        get() = (supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment).navController

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injects before super.onCreate so the factory is set before restored fragments run.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Scoped to this activity, so fragments that ask through the activity get the same
        // instance.
        ViewModelProvider(this, viewModelsFactory).get(FragmentBridgeViewModel::class.java)
            .activityConfiguration.observe(this) { (screenId, configuration) ->
                // A new activity is handed the last configuration, which may be another screen's.
                if (screenId != navController.currentDestination?.id) return@observe
                supportActionBar?.title = configuration.title
                supportActionBar?.setDisplayHomeAsUpEnabled(configuration.showBackButton)
                toolbar.elevation = configuration.toolbarElevation
                // setVisible uses GONE, so a hidden toolbar also frees its space.
                toolbar.setVisible(!configuration.hideToolbar)
            }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.profileSettings) return super.onOptionsItemSelected(item)
        navController.navigate(R.id.action_to_profileScreen)
        return true
    }

    /**
     * Falls back to the default when the graph has nothing to go up to.
     */
    override fun onSupportNavigateUp() = navController.navigateUp() || super.onSupportNavigateUp()
}

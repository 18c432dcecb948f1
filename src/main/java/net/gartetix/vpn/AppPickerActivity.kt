/*
 * Lets the user pick installed packages to exclude, keeping their package names in a set that is
 * loaded from PrefsUtil at start and written back only when Done is pressed. The package list is
 * built off the main thread in buildRows, which splits packages into launcher apps and other
 * internet-requesting packages, each sorted and under its own header. AppAdapter shows the
 * resulting rows, and every checkbox or row click flips the package in the shared set.
 */
package net.gartetix.vpn

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppPickerActivity : AppCompatActivity() {

    data class AppEntry(val label: String, val pkg: String, val icon: Drawable)

    /**
     * Headers and apps share one flat list, so the adapter can map each subtype to its own view
     * type by position.
     */
    private sealed class Row {
        data class Header(val title: String) : Row()
        data class App(val entry: AppEntry) : Row()
    }

    /**
     * Checkbox state is never stored on rows. Each bind reads from this set and each click writes
     * to it, so it is the only source of truth until Done persists it.
     */
    private val excluded = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_picker)

        excluded.addAll(PrefsUtil.getExcludedApps(this))

        val rv = findViewById<RecyclerView>(R.id.rvApps)
        rv.layoutManager = LinearLayoutManager(this)

        findViewById<View>(R.id.btnDone).setOnClickListener {
            PrefsUtil.setExcludedApps(this, excluded)
            finish()
        }

        // Querying the package manager and loading every label and icon can be slow, so that work
        // runs on IO. The adapter is then attached back on the main thread, and lifecycleScope
        // drops the work if the activity is destroyed first.
        lifecycleScope.launch {
            val rows = withContext(Dispatchers.IO) { buildRows() }
            rv.adapter = AppAdapter(rows)
        }
    }

    /** Split into "apps" and "system & services" */
    private fun buildRows(): List<Row> {
        val pm = packageManager

        // set of packages openable from launcher (main apps)
        val launchIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Kept as a hash set so each installed package's launcher check below is a constant-time
        // lookup.
        val launchables = pm.queryIntentActivities(launchIntent, 0)
            .map { it.activityInfo.applicationInfo.packageName }.toHashSet()

        val mains = mutableListOf<AppEntry>()
        val sys = mutableListOf<AppEntry>()

        for (ai in pm.getInstalledApplications(0)) {
            if (ai.packageName == packageName) continue // exclude ourselves

            val isLaunchable = launchables.contains(ai.packageName)

            // Only include: launchables (user apps) or internet-capable services
            if (!isLaunchable && !hasInternet(pm, ai.packageName)) continue

            val entry = AppEntry(
                label = ai.loadLabel(pm).toString(),
                pkg = ai.packageName,
                icon = ai.loadIcon(pm)
            )
            if (isLaunchable) mains += entry else sys += entry
        }

        // Lowercasing makes the sort case-insensitive, so "alpha" sorts before "Beta".
        mains.sortBy { it.label.lowercase() }
        sys.sortBy { it.label.lowercase() }

        val rows = mutableListOf<Row>()
        // A section's header is added only when that section has entries, so an empty group shows
        // no stray title.
        if (mains.isNotEmpty()) {
            rows.add(Row.Header("APPS"))
            rows.addAll(mains.map { Row.App(it) })
        }
        if (sys.isNotEmpty()) {
            rows.add(Row.Header("SYSTEM & SERVICES"))
            rows.addAll(sys.map { Row.App(it) })
        }
        return rows
    }

    @Suppress("DEPRECATION")
    private fun hasInternet(pm: PackageManager, pkg: String): Boolean {
        return try {
            val pi = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS)
            // requestedPermissions can be null when a package requests nothing, and comparing with
            // true turns that into false. A lookup failure also yields false.
            pi.requestedPermissions?.contains(android.Manifest.permission.INTERNET) == true
        } catch (_: Exception) { false }
    }

    private inner class AppAdapter(val items: List<Row>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val TYPE_HEADER = 0
        private val TYPE_APP = 1

        override fun getItemViewType(position: Int) = when (items[position]) {
            is Row.Header -> TYPE_HEADER
            is Row.App -> TYPE_APP
        }

        override fun getItemCount() = items.size

        inner class HeaderVH(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * The header layout's root view must itself be a TextView for this cast to succeed.
             */
            val label: TextView = v as TextView
        }

        inner class AppVH(v: View) : RecyclerView.ViewHolder(v) {
            val icon: ImageView = v.findViewById(R.id.appIcon)
            val name: TextView = v.findViewById(R.id.appName)
            val check: CheckBox = v.findViewById(R.id.appCheck)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inf = LayoutInflater.from(parent.context)
            return if (viewType == TYPE_HEADER) {
                HeaderVH(inf.inflate(R.layout.item_app_header, parent, false))
            } else {
                AppVH(inf.inflate(R.layout.item_app, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val row = items[position]) {
                is Row.Header -> {
                    (holder as HeaderVH).label.text = row.title
                }
                is Row.App -> {
                    val vh = holder as AppVH
                    val app = row.entry
                    vh.icon.setImageDrawable(app.icon)
                    vh.name.text = app.label
                    vh.check.setOnCheckedChangeListener(null)
                    // Holders are recycled across rows, so the checked state is reset from the set
                    // on every bind.
                    vh.check.isChecked = excluded.contains(app.pkg)

                    fun toggle() {
                        if (excluded.contains(app.pkg)) excluded.remove(app.pkg) else excluded.add(app.pkg)
                        // A click on the box has already flipped it visually. Re-reading the set
                        // keeps the box and the set in agreement for both the box click and the
                        // whole-row click.
                        vh.check.isChecked = excluded.contains(app.pkg)
                    }
                    vh.check.setOnClickListener { toggle() }
                    vh.itemView.setOnClickListener { toggle() }
                }
            }
        }
    }
}

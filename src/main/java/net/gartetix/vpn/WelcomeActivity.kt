/*
 * Shows a three-page onboarding pager, then hands off to key entry. Each page change calls render,
 * which sets the primary button label, the skip and footnote visibility and the dot indicators.
 * Skip, or the primary button on the last page, ends in finishAndContinue, which records consent,
 * starts KeyEntryActivity and finishes this screen. PageAdapter and render both read the shared
 * pages list, so it must be filled before the adapter is attached.
 */
package net.gartetix.vpn

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

/**
 * Экран онбординга — 3 страницы в горизонтальном ViewPager2.
 *
 * После «Начать» или «Пропустить» — PrefsUtil.setConsentAccepted + старт KeyEntryActivity.
 */
class WelcomeActivity : AppCompatActivity() {

    /**
     * Only the first page sets showPolicy, so the privacy link appears on that page alone.
     */
    private data class Page(val title: String, val body: String, val showPolicy: Boolean)

    private lateinit var pages: List<Page>
    private lateinit var pager: ViewPager2
    private lateinit var btnPrimary: TextView
    private lateinit var skip: View
    private lateinit var footnote: View
    /**
     * Holds one dot per page, matched by index; render marks the dot whose index equals the
     * selected position as active.
     */
    private lateinit var dots: List<ImageView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        // Must be assigned before pager.adapter is set, because getItemCount and onBindViewHolder
        // read this lateinit list.
        pages = listOf(
            Page(getString(R.string.welcome_title),  getString(R.string.welcome_body),  showPolicy = true),
            Page(getString(R.string.welcome2_title), getString(R.string.welcome2_body), showPolicy = false),
            Page(getString(R.string.welcome3_title), getString(R.string.welcome3_body), showPolicy = false)
        )

        // Заголовок экрана: вариативный шрифт, слэши — янтарём.
        findViewById<TextView>(R.id.tvBrandTitle).apply {
            setFontVariationSettings("'wght' 800, 'ROND' 100")
            text = amberSlashes(getString(R.string.brand_title))
        }

        pager       = findViewById(R.id.pager)
        btnPrimary  = findViewById(R.id.btnPrimary)
        skip        = findViewById(R.id.tvSkip)
        footnote    = findViewById(R.id.tvFootnote)
        dots        = listOf(
            findViewById(R.id.dot0),
            findViewById(R.id.dot1),
            findViewById(R.id.dot2)
        )

        pager.adapter = PageAdapter()
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = render(position)
        })

        skip.setOnClickListener { finishAndContinue() }

        btnPrimary.setOnClickListener {
            val pos = pager.currentItem
            // With three pages lastIndex is 2: on page 0 or 1 the button moves forward one page,
            // and on page 2 it finishes onboarding.
            if (pos < pages.lastIndex) {
                pager.setCurrentItem(pos + 1)
            } else {
                finishAndContinue()
            }
        }

        // Sets the first page's label, visibility and dots directly, so the controls are correct
        // from the start.
        render(0)
    }

    private fun render(position: Int) {
        val isLast = position == pages.lastIndex
        btnPrimary.text = getString(if (isLast) R.string.welcome_start else R.string.welcome_next)
        // INVISIBLE rather than GONE keeps the view's space in the layout, so skip and footnote
        // can swap without shifting their neighbours.
        skip.visibility      = if (isLast) View.INVISIBLE else View.VISIBLE
        footnote.visibility  = if (isLast) View.VISIBLE  else View.INVISIBLE

        dots.forEachIndexed { i, d ->
            d.setImageResource(if (i == position) R.drawable.dot_active else R.drawable.dot_inactive)
        }
    }

    private fun finishAndContinue() {
        // Отмечаем, что онбординг пройден и согласие принято.
        PrefsUtil.setConsentAccepted(this)
        // Key entry is started before finish, so this screen does not stay in the back stack.
        startActivity(Intent(this, KeyEntryActivity::class.java))
        finish()
    }

    /**
     * Красит каждый `/` в янтарь, остальное остаётся цветом TextView по умолчанию.
     */
    private fun amberSlashes(s: String): android.text.SpannableString {
        val out = android.text.SpannableString(s)
        val amber = Color.parseColor("#EC8C18")
        // Each slash gets its own one-character span; for "a/b" a single span covers indexes 1 to
        // 2.
        s.forEachIndexed { i, c ->
            if (c == '/') {
                out.setSpan(
                    ForegroundColorSpan(amber),
                    i, i + 1,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        return out
    }

    private inner class PageAdapter : RecyclerView.Adapter<PageAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val title:  TextView = v.findViewById(R.id.tvPageTitle)
            val body:   TextView = v.findViewById(R.id.tvPageBody)
            val policy: TextView = v.findViewById(R.id.tvPolicy)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(LayoutInflater.from(parent.context).inflate(R.layout.item_welcome_page, parent, false))
        }

        override fun getItemCount() = pages.size

        /**
         * Font settings, visibility and the click listener are all reset on every bind, so a
         * recycled holder carries nothing over from an earlier page.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val p = pages[position]
            holder.title.setFontVariationSettings("'wght' 900, 'ROND' 100")
            holder.title.text = p.title
            holder.body.text  = p.body
            holder.policy.visibility = if (p.showPolicy) View.VISIBLE else View.GONE
            holder.policy.setOnClickListener {
                // Открываем политику конфиденциальности в браузере.
                try {
                    val url = getString(R.string.privacy_url)
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    )
                } catch (_: Exception) { /* нет браузера — игнор */ }
            }
        }
    }
}

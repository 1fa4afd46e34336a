/*
 * Lets the user set up a stop-departures home-screen widget by searching for a stop, picking one,
 * choosing some of its lines and confirming. Typed text runs a StopViewModel query that fills the
 * stop list. A stop click fills the line grid from LineViewModel. Line clicks update pickedLines
 * and whether the add button is enabled. Confirming saves the choices to shared preferences under
 * keys ending in the widget id, pushes a RemoteViews whose list is backed by StopDepartureService,
 * and returns the id to the host. The top-level load and delete functions read and clear those
 * same per-widget keys.
 */
package com.evvotix.time4bus.widget

import android.app.Activity
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evvotix.time4bus.MainActivity
import com.evvotix.time4bus.R
import com.evvotix.time4bus.databinding.StopDeparturesWidgetConfigureBinding
import com.evvotix.time4bus.departures.StopDepartureService
import com.evvotix.time4bus.widget.db.Line
import com.evvotix.time4bus.widget.db.LineViewModel
import com.evvotix.time4bus.widget.db.Stop
import com.evvotix.time4bus.widget.db.StopViewModel

/**
 * Acts as the click listener for both adapters, so stop and line taps in the lists arrive at the
 * two click overloads below.
 */
class StopDeparturesWidgetConfigureActivity : AppCompatActivity(), OnStopClickListener, OnLineClickListener {
    private lateinit var binding: StopDeparturesWidgetConfigureBinding
    /**
     * Assigned only by click(stop); the add handler reads it, so that handler relies on a stop
     * having been picked first.
     */
    private lateinit var currentStop: Stop
    private lateinit var stopName: TextView
    private lateinit var stopImage: ImageView
    private lateinit var directionName: TextView
    private lateinit var addWidgetButton: Button
    private lateinit var constraintLayoutStop: ConstraintLayout
    /**
     * Filled asynchronously by the operator observer in findStop and read only when the widget is
     * saved.
     */
    private lateinit var currentOperator: String
    private lateinit var stopViewModel: StopViewModel
    private lateinit var lineViewModel: LineViewModel
    private lateinit var lineAdapter: LineAdapter
    private lateinit var stopRecyclerView: RecyclerView
    private lateinit var searchStopEditText: EditText
    private lateinit var linesRecyclerView: RecyclerView
    /**
     * Created during construction with this activity as its listener, and empty until the first
     * search returns.
     */
    private val stopAdapter = StopAdapter(mutableListOf(), this)
    /**
     * Names of the lines chosen for the current stop; cleared whenever another stop is picked and
     * saved as one comma-joined string.
     */
    private val pickedLines = mutableListOf<String>()
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID, and
     * onCreate finishes the activity in that case.
     */
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Declaring cancellation up front means backing out, or the early finish below, tells the
        // widget host not to place the widget.
        setResult(RESULT_CANCELED)
        binding = StopDeparturesWidgetConfigureBinding.inflate(layoutInflater)
        setContentView(binding.root)

        stopViewModel =  StopViewModel(application)
        lineViewModel = LineViewModel(application)
        lineAdapter = LineAdapter(mutableListOf(), this, applicationContext)

        supportActionBar?.hide()

        constraintLayoutStop = binding.constraintLayoutStop
        stopName = binding.stopName
        directionName = binding.directionName
        stopImage = binding.stopImage
        addWidgetButton = binding.addWidgetButton

        stopRecyclerView = binding.recyclerView
        stopRecyclerView.adapter = stopAdapter
        stopRecyclerView.layoutManager = LinearLayoutManager(applicationContext)

        linesRecyclerView = binding.lines
        linesRecyclerView.adapter = lineAdapter
        // Lines are laid out four per row.
        linesRecyclerView.layoutManager = GridLayoutManager(applicationContext, 4)

        searchStopEditText = binding.editTextSearchStop
        // Returning focus to a field that still holds text reruns the search, so the result list
        // that click(stop) hid shows again.
        searchStopEditText.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (searchStopEditText.text.isNotEmpty()){
                    findStop(searchStopEditText.text.toString())
                }
            }
        }

        searchStopEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Runs after every edit, including one that empties the field, unlike the focus
            // listener, which skips empty text.
            override fun afterTextChanged(s: Editable?) {
                findStop(s.toString())
            }
        })

        // The onClickListener property is initialised during construction, before onCreate, so it
        // is already set here.
        addWidgetButton.setOnClickListener(onClickListener)

        val extras = intent.extras
        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        // Because RESULT_CANCELED was set first, finishing here leaves the host with a cancelled
        // configuration.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
        }

    }

    /**
     * Observes the selected operator, so it can be saved with the stop, and observes the query
     * results, which replace the list contents and make the list visible.
     */
    private fun findStop(stopQuery: String){
        stopViewModel.getSelectedOperatorName().observe(this) { cityCode ->
            currentOperator = cityCode
        }
        stopViewModel.getStopsByQuery(stopQuery).observe(this) { stops ->
            stopRecyclerView.visibility = RecyclerView.VISIBLE
            stopAdapter.setItems(stops)
        }
    }

    /**
     * Earlier line picks belonged to the previous stop, so they are cleared and the button is
     * disabled until a new line is chosen. Clearing focus keeps the focus listener from rerunning
     * the search until the user taps the field again.
     */
    override fun click(stop: Stop) {
        currentStop = stop
        pickedLines.clear()
        addWidgetButton.isEnabled = false
        setStop(stop)
        hideKeyboard(this)
        searchStopEditText.clearFocus()
        stopRecyclerView.visibility = RecyclerView.GONE
    }

    private val onClickListener = View.OnClickListener{
        val context: Context = this
        // For a stop named "Central" with code "02", this gives "Central 02", the same text that
        // setStop shows and the value saved as the stop name.
        val stopId = "${currentStop.name} ${currentStop.code}"
        val direction = currentStop.direction
        // Picks "4" and then "12" give "4,12".
        val lines = pickedLines.joinToString(",")

        // Save the stop configuration
        saveStopPref(context, appWidgetId, currentOperator, currentStop.fullcode, stopId, currentStop.direction, lines)

        val views = RemoteViews(packageName, R.layout.stop_departures_widget)
        views.setTextViewText(R.id.stopName, stopId)
        // An empty selection hides the lines view instead of showing a blank label.
        if (lines == ""){
            views.setViewVisibility(R.id.lines, View.GONE)
        } else {
            views.setViewVisibility(R.id.lines, View.VISIBLE)
        }
        views.setTextViewText(R.id.lines, lines)
        views.setTextViewText(R.id.directionName, direction)

        // Click action for the widget
        val pendingIntent = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), 0)
        views.setOnClickPendingIntent(R.id.header, pendingIntent)

        // Set up the collection
        val intent = Intent(context, StopDepartureService::class.java)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // When intents are compared, the extras are ignored, so we need to embed the extras into the data so that the extras will not be ignored.
        intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
        // Each list row is supplied through StopDepartureService, and that service receives the
        // widget id through the intent extras.
        views.setRemoteAdapter(R.id.listItem, intent)

        // Set up the pending intent
        val editIntent = Intent(context, MainActivity::class.java)
        // Serves as the template that each list row's fill-in intent merges into.
        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its extras.
        val editPendingIntent = TaskStackBuilder.create(context).run {
            addNextIntent(editIntent)
            getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        views.setPendingIntentTemplate(R.id.listItem, editPendingIntent)

        // Finish the configure action
        val appWidgetManager = AppWidgetManager.getInstance(applicationContext)
        appWidgetManager.updateAppWidget(appWidgetId, views)
        // Makes the remote list reload its rows for this widget, so departures for the newly saved
        // stop appear.
        appWidgetManager.notifyAppWidgetViewDataChanged(
            appWidgetId,
            R.id.listItem
        )

        // The host expects the widget id back in the OK result before it accepts the configured
        // widget.
        val resultValue = Intent()
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(Activity.RESULT_OK, resultValue)
        finish()
    }

    private fun setStop(stop: Stop){
        // Turns each entry in the stop's changes into its line name, and the view model looks up
        // the matching Line records for the grid.
        val stopLines = stop.changes.map { it.ln }
        lineViewModel.getLinesByNames(stopLines).observe(this) { lines ->
            lineAdapter.setItems(lines)
        }
        stopName.text = "${stop.name} ${stop.code}"
        directionName.text = stop.direction
        constraintLayoutStop.visibility = ConstraintLayout.VISIBLE
    }

    /**
     * When nothing has focus, a throwaway View is used so the call always has a non-null view to
     * take a window token from.
     */
    private fun hideKeyboard(activity: Activity) {
        val imm: InputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        var view = activity.currentFocus
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * The selected flag gives the line's state before the tap: true removes the name and false
     * adds it. For example, picking "4", then "12", then tapping "4" again leaves ["12"], and the
     * button stays enabled.
     */
    override fun click(line: Line, selected: Boolean) {
        if (selected) {
            pickedLines.remove(line.name)
        } else {
            pickedLines.add(line.name)
        }
        addWidgetButton.isEnabled = pickedLines.isNotEmpty()
    }
}

/**
 * Each setting's key is its prefix plus the widget id, so the operator for widget 7 is stored
 * under "appwidget_operator_7".
 */
private const val PREFS_NAME = "com.evvotix.time4bus.widget.StopDeparturesWidget"
private const val PREF_PREFIX_KEY_OPERATOR = "appwidget_operator_"
private const val PREF_PREFIX_KEY_FULLCODE = "appwidget_fullcode_"
private const val PREF_PREFIX_KEY_STOP_NAME = "appwidget_stop_name_"
private const val PREF_PREFIX_KEY_STOP_DIRECTION = "appwidget_stop_direction_"
private const val PREF_PREFIX_KEY_STOP_LINES = "appwidget_stop_lines_"

/**
 * All five values are written in one editor and handed to apply, which writes them to disk in the
 * background. A null direction is stored through putString with null, which removes that key, so
 * it later loads as "".
 */
fun saveStopPref(context: Context, appWidgetId: Int, operator: String, stopFullcode: String, stopName: String, stopDirection: String?, stopFilteredLines: String) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
    prefs.putString(PREF_PREFIX_KEY_OPERATOR + appWidgetId, operator)
    prefs.putString(PREF_PREFIX_KEY_FULLCODE + appWidgetId, stopFullcode)
    prefs.putString(PREF_PREFIX_KEY_STOP_NAME + appWidgetId, stopName)
    prefs.putString(PREF_PREFIX_KEY_STOP_DIRECTION + appWidgetId, stopDirection)
    prefs.putString(PREF_PREFIX_KEY_STOP_LINES + appWidgetId, stopFilteredLines)
    prefs.apply()
}

/**
 * Each loader returns "" when the key was never saved or has been deleted.
 */
fun loadOperatorPref(context: Context, appWidgetId: Int): String? {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .getString(PREF_PREFIX_KEY_OPERATOR + appWidgetId, "")
}

fun loadStopFullcodePref(context: Context, appWidgetId: Int): String? {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .getString(PREF_PREFIX_KEY_FULLCODE + appWidgetId, "")
}

fun loadStopNamePref(context: Context, appWidgetId: Int): String? {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .getString(PREF_PREFIX_KEY_STOP_NAME + appWidgetId, "")
}

fun loadStopDirectionPref(context: Context, appWidgetId: Int): String? {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .getString(PREF_PREFIX_KEY_STOP_DIRECTION + appWidgetId, "")
}

fun loadStopLinesPref(context: Context, appWidgetId: Int): String? {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .getString(PREF_PREFIX_KEY_STOP_LINES + appWidgetId, "")
}

/**
 * Removes the same five per-widget keys that saveStopPref writes, in a single batch.
 */
fun deleteStopPref(context: Context, appWidgetId: Int) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
    prefs.remove(PREF_PREFIX_KEY_OPERATOR + appWidgetId)
    prefs.remove(PREF_PREFIX_KEY_FULLCODE + appWidgetId)
    prefs.remove(PREF_PREFIX_KEY_STOP_NAME + appWidgetId)
    prefs.remove(PREF_PREFIX_KEY_STOP_DIRECTION + appWidgetId)
    prefs.remove(PREF_PREFIX_KEY_STOP_LINES + appWidgetId)
    prefs.apply()
}

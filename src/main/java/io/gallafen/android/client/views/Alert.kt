/*
 * Builds and shows the app's modal dialogs: simple alerts with titles, messages and buttons, offer
 * choice prompts, fare, offer and date-time pickers, settings, language and notification-volume
 * dialogs, plus an overlay view added to a RelativeLayout. Several entry points cast the context
 * to Activity and pass their arguments to a Runnable run through runOnUiThread, so those may be
 * called from any thread. The others inflate a layout and build and show the dialog on the calling
 * thread, so they must run on the UI thread. Choices made while a dialog is open are kept in
 * Kotlin Ref boxes that the function creates and hands to separate listener objects, which read
 * the final values when a button is pressed. Every dialog built from an inflated layout is set
 * non-cancelable, so back presses and outside taps do not dismiss it.
 */
package io.gallafen.android.client.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatRadioButton
import android.support.v7.widget.DialogTitle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker

import io.gallafen.android.client.R
import io.gallafen.android.client.utils.Player
import io.gallafen.android.client.utils.SHARED_PREFERENCES

import java.util.Calendar
import java.util.Date

import kotlin.jvm.internal.Ref

/**
 * Holds no state: each call builds a new dialog, and nothing carries over between calls except
 * what callbacks or a returned AlertDialog keep.
 */
object Alert {

    /**
     * The context must be an Activity, or the cast throws ClassCastException. runOnUiThread runs
     * the runnable at once when already on the UI thread and posts it otherwise. Both handler
     * forms and arg default to null and are passed through unchanged.
     */
    fun alertTitleBtn(context: Context, title: String, btn_title: String,
                  handlerFunc1Arg: ((Any) -> Unit)? = null, arg: Any? = null,
                  handlerFunc0Arg: (() -> Unit)? = null) {
        (context as Activity).runOnUiThread(TitleBtnAlertRunnable(
                    context, title, btn_title, handlerFunc1Arg, arg, handlerFunc0Arg
                )
            )
    }
    /**
     * Same Activity requirement and thread hop as alertTitleBtn; a null callback is forwarded as
     * is.
     */
    fun alertTitleMsg(context: Context, title: String, msg: String, callback: (()->Unit)? = null) {
        (context as Activity).runOnUiThread(AlertTitleMsgRunnable(
                    context, callback, title, msg
                )
            )
    }

    /**
     * The two drawables default to the check and clear icons. Texts and drawables reach
     * TwoBtnAlertRunnable in left-then-right order, and leftBtnTapped takes a Boolean.
     */
    fun alertMsgTwoBtn(context: Context, msg: String, btn_left: String, btn_left_drwable:Int = R.drawable.ic_drawable_check,
                    btn_right:  String, btn_right_drwable:Int = R.drawable.ic_drawable_clear, leftBtnTapped: ((Boolean) -> Unit)
                    ) {
        (context as Activity).runOnUiThread(TwoBtnAlertRunnable(
                    context, msg, btn_left, btn_right, btn_left_drwable, btn_right_drwable, leftBtnTapped
                )
            )
    }

    /**
     * The three labels are forwarded in the order btn_0, btn_1, btn_2; callback takes an Int from
     * ThreeBtnAlertRunnable.
     */
    fun alertMsgThreeBtn(context: Context, msg: String, btn_0: String,
                         btn_1: String, btn_2: String, callback: ((Int) -> Unit)
                        ) {
        (context as Activity).runOnUiThread(ThreeBtnAlertRunnable(
                    context, msg, btn_0, btn_1, btn_2, callback
                )
            )
    }

    /**
     * msg is nullable here, unlike in the other message helpers. The runnable takes the right
     * button and drawable before the left ones, so the call below lists the arguments in a
     * different order from this signature.
     */
    fun alertTitleMsgTwoBtn(
        context: Context, title: String, msg: String?, btn_left: String,
                         btn_left_drawable:Int = R.drawable.ic_drawable_check,
                         btn_right: String, btn_right_drawable:Int = R.drawable.ic_drawable_clear,
                         leftBtnTapped: ((Boolean) -> Unit)
                        ) {
        (context as Activity).runOnUiThread(AlertTitleMsgTwoBtnRunnable(
                    context, title, msg, btn_right, btn_left, btn_right_drawable, btn_left_drawable, leftBtnTapped
                )
            )
    }

    /**
     * Unlike the runnable-based helpers, this inflates and shows the dialog on the calling thread,
     * so it must be called on the UI thread. Its single button gets a listener that holds the
     * dialog and the optional handlerFunc.
     */
    fun alertWhyYouCancel(context: Context, msg: String, handlerFunc: (() -> Unit)? = null) {
        val alertBuilder = AlertDialog.Builder(context,  R.style.CustomAlertDialog)
        val view = LayoutInflater.from(context).inflate(R.layout.alert_why_you_cancele, null)
        alertBuilder.setView(view)
        alertBuilder.setCancelable(false)
        val messageTextView = view.findViewById<TextView>(R.id.alert_why_you_canceled_tv)
        messageTextView.text = msg
        val alertDialog = alertBuilder.create()
        alertDialog.show()
        // Attaching the listener after show() works because the button is found in the inflated
        // view already held here. Both steps happen in the same UI-thread call, before any tap can
        // be handled.
        view.findViewById<Button>(R.id.alert_why_you_canceled_btn).setOnClickListener(
            AlertWhyYouCancelListener(
                alertDialog,
                handlerFunc
            )
        )
    }

    /**
     * The three buttons (next, offer again, accept) each get their own listener class but share
     * handlerFunc and the dialog. The Int passed to handlerFunc is decided inside those listeners.
     */
    fun alertOfferAgainNextAccept(context: Context, msg1: String, msg2:String, handlerFunc: ((Int) -> Unit)) {
        val alertBuilder = AlertDialog.Builder(context,  R.style.CustomAlertDialog)
        val view = LayoutInflater.from(context).inflate(R.layout.alert_offer_again_next_accept, null)
        alertBuilder.setView(view)

        alertBuilder.setCancelable(false)
        val messageTextView1 = view.findViewById<TextView>(R.id.alert_offer_again_next_accept_msg1)
        messageTextView1.text = msg1

        val messageTextView2 = view.findViewById<TextView>(R.id.alert_offer_again_next_accept_msg2)
        messageTextView2.text = msg2

        val alertDialog = alertBuilder.create()
        alertDialog.show()
        //set listener to button
        view.findViewById<Button>(R.id.alert_offer_again_next_offer_btn_next).setOnClickListener(
            AlertOfferAgainNextAcceptNextListener(
                alertDialog,
                handlerFunc
            )
        )
        //set listener to button
        view.findViewById<Button>(R.id.alert_offer_again_next_offer_btn_offer_again).setOnClickListener(
            AlertOfferAgainNextAcceptOfferAgainListener(
                alertDialog,
                handlerFunc
            )
        )
        //set listener to button
        view.findViewById<Button>(R.id.alert_offer_again_next_offer_btn_accept).setOnClickListener(
            AlertOfferAgainNextAcceptAcceptListener(
                alertDialog,
                handlerFunc
            )
        )
    }

    /**
     * Returns the shown dialog so the caller can keep a handle to it. When hideOfferBtn is true,
     * the offer button is set to GONE and takes no space, yet it still gets a listener below.
     */
    fun alertAcceptOfferNext(context: Context, title: String, hideOfferBtn: Boolean,
                                nextBtnTitle: String? = null, callback: (Int) -> Unit) : AlertDialog {

        val alertBuilder = AlertDialog.Builder(context,  R.style.CustomAlertDialog)
        val view = LayoutInflater.from(context).inflate(R.layout.alert_accept_offer_next, null)
        alertBuilder.setView(view)
        alertBuilder.setCancelable(false)

        //hide Offer Button
        if (hideOfferBtn) view.findViewById<Button>(R.id.alert_accept_offer_next_offer_btn).setVisibility(
            View.GONE)
        // let runs only for a non-null title; with nextBtnTitle = null, the next button keeps the
        // text it was inflated with.
        nextBtnTitle?.let {  view.findViewById<Button>(R.id.alert_accept_offer_next_next_btn).setText(
            it
        ) }

        val messageTextView = view.findViewById<TextView>(R.id.alert_accept_offer_next_tv)
        messageTextView.text = title
        val alertDialog = alertBuilder.create()
        alertDialog.show()
        //set listener to button
        view.findViewById<Button>(R.id.alert_accept_offer_next_accept_btn).setOnClickListener(
            AlertAcceptOfferNextAcceptListener(
                alertDialog,
                callback
            )
        )
        //set listener to button
        view.findViewById<Button>(R.id.alert_accept_offer_next_offer_btn).setOnClickListener(
            AlertAcceptOfferNextOfferListener(
                alertDialog,
                callback
            )
        )
        //set listener to button
        view.findViewById<Button>(R.id.alert_accept_offer_next_next_btn).setOnClickListener(
            AlertAcceptOfferNextNextListener(
                alertDialog,
                callback
            )
        )
        //set listener to button
        view.findViewById<Button>(R.id.alert_accept_offer_next_wait_btn).setOnClickListener(
            AlertAcceptOfferNextWaitListener(
                alertDialog,
                callback
            )
        )

        // All four listeners share callback, so the caller can tell the buttons apart only by the
        // Int each listener passes.
        return alertDialog
    }

    /**
     * Two-button counterpart of alertAcceptOfferNext: the iloc and wait buttons share callback,
     * and the returned dialog gives the caller a handle to it from outside.
     */
    fun alertAdjustLocationWait(context: Context, msg: String, callback: (Int) -> Unit) : AlertDialog {
        val alertBuilder = AlertDialog.Builder(context,  R.style.CustomAlertDialog)
        val view = LayoutInflater.from(context).inflate(R.layout.alert_set_new_locs_next_wait, null)
        alertBuilder.setView(view)

        alertBuilder.setCancelable(false)
        val messageTextView =
            view.findViewById<TextView>(R.id.alert_set_new_locs_next_wait_title_tv)
        messageTextView.text = msg

        val alertDialog = alertBuilder.create()
        alertDialog.show()
        //set listener to button
        view.findViewById<Button>(R.id.alert_set_new_locs_next_wait_iloc_btn).setOnClickListener(
            AlertAdjustLocationWaitILocListener(
                alertDialog,
                callback
            )
        )
        //set listener to button
        view.findViewById<Button>(R.id.alert_set_new_locs_next_wait_wait_btn).setOnClickListener(
            AlertAdjustLocationWaitWaitListener(
                alertDialog,
                callback
            )
        )

        return alertDialog
    }

    /**
     * score is boxed in a Ref.IntRef because the radio-group listener and the confirm-button
     * listener are separate objects that must see the same mutable value.
     */
    fun alertDriverFinished(context: Context, msg: String, callback: (Int) -> Unit) {
        // shared with the listeners below, the radio group updates it
        val score = Ref.IntRef()
        // 3 is the value score holds if the radio group is never changed before the button is
        // pressed.
        score.element = 3
        val alertBuilder = AlertDialog.Builder(context,  R.style.CustomAlertDialog)
        val view = LayoutInflater.from(context).inflate(R.layout.alert_driver_finished, null)
        // the listeners below read the inflated view through this box
        val viewRef = Ref.ObjectRef<View>()
        viewRef.element = view
        alertBuilder.setView(view)
        alertBuilder.setCancelable(false)
        val messageTextView = view.findViewById<TextView>(R.id.alert_driver_finished_tv)
        messageTextView.text = msg
        val alertDialog = alertBuilder.create()
        alertDialog.show()

        //set listener to radioButtons
        view.findViewById<RadioGroup>(R.id.alert_driver_finished_rg)
            .setOnCheckedChangeListener(DriverFinishedCheckedChangeListener(viewRef, score))

        //set listener to determine
        view.findViewById<Button>(R.id.alert_driver_finished_btn).setOnClickListener(
            DriverFinishedClickListener(alertDialog, callback, score)
        )
    }


    /**
     * The back and submit listeners both receive the same callback, view box, only-me flag and
     * dialog. The callback therefore has to tell the two apart through the arguments they pass.
     */
    fun alertFareView(context: Context, callback: ((Boolean, EditText, Boolean, AlertDialog) -> Unit)) {
        // shared with the listeners below, the CheckBox toggles it
        val onlyMeIsChecked = Ref.BooleanRef()
        // This start value is not read from the CheckBox, so it must agree with the checked state
        // the layout gives the box when inflated.
        onlyMeIsChecked.element = false


        val alertBuilder = AlertDialog.Builder(context, R.style.CustomAlertDialog)
        val view = LayoutInflater.from(context).inflate(R.layout.fare_view, null)
        // the listeners below read the inflated view through this box
        val viewRef = Ref.ObjectRef<View>()
        viewRef.element = view
        alertBuilder.setView(view)
        alertBuilder.setCancelable(false)
        val alertDialog = alertBuilder.create()
        alertDialog.show()

        //set listener to back button
        view.findViewById<Button>(R.id.fare_view_btn_back).setOnClickListener(
            FareViewClickListener(
                callback,
                viewRef,
                onlyMeIsChecked,
                alertDialog
            )
        )

        //set listener to next button
        view.findViewById<Button>(R.id.fare_view_btn_submit).setOnClickListener(
            FareViewConfirmClickListener(
                callback,
                viewRef,
                onlyMeIsChecked,
                alertDialog
            )
        )

        //set listener to CheckBox
        view.findViewById<CheckBox>(R.id.fare_view_cb_onlyme)
            .setOnClickListener(FareViewOnlyMeClickListener(onlyMeIsChecked))
    }

    /**
     * Only the submit listener gets the view box; the back listener receives just callback, the
     * kilometer flag and the dialog.
     */
    fun alertFareViewKmOROffer(context: Context,
                               callback: ((Boolean, Boolean, String, AlertDialog) -> Unit)
                            ) {
        // shared with the listeners below, the radio group updates it
        val kilometerIsSelected = Ref.BooleanRef()
        // true matches the Kilometer option checked further down. That option is checked before
        // the group listener is attached, so the default never reaches
        // KmOfferRadioCheckedListener.
        kilometerIsSelected.element = true

        val alertBuilder = AlertDialog.Builder(context,  R.style.CustomAlertDialog)
        val view = LayoutInflater.from(context).inflate(R.layout.fare_view_km_offer, null)
        // the listeners below read the inflated view through this box
        val viewRef = Ref.ObjectRef<View>()
        viewRef.element = view
        alertBuilder.setView(view)
        alertBuilder.setCancelable(false)
        val alertDialog = alertBuilder.create()
        alertDialog.show()
        //set listener to back button
        view.findViewById<Button>(R.id.fare_view_km_offer_msg_back).setOnClickListener(
            AlertFareViewKmOROfferBackListener(
                callback,
                kilometerIsSelected,
                alertDialog
            )
        )

        //set listener to next button
        view.findViewById<Button>(R.id.fare_view_km_offer_msg_submit).setOnClickListener(
            KmOfferFareConfirmClickListener(
                viewRef,
                callback,
                kilometerIsSelected,
                alertDialog
            )
        )

        //set default Kilometer option
        view.findViewById<AppCompatRadioButton>(R.id.fare_view_km_offer_msg_kilometer).isChecked =
            true

        // Bold marks the preselected option when the dialog opens. Later changes go through
        // KmOfferRadioCheckedListener, which receives the flag, the view box and context.
        view.findViewById<AppCompatRadioButton>(R.id.fare_view_km_offer_msg_kilometer).typeface =
            (Typeface.DEFAULT_BOLD)

        //set listener to radio Button
        view.findViewById<RadioGroup>(R.id.fare_view_km_offer_group)
            .setOnCheckedChangeListener(KmOfferRadioCheckedListener(kilometerIsSelected, viewRef, context))
    }

    /**
     * title fills the header. date is not shown here; it is passed unchanged to the accept
     * listener, together with the view box and dialog.
     */
    fun alertOffer(context: Context, title: String, date: String, callback: ((Boolean, String, EditText, AlertDialog) -> Unit)) {
        val alertBuilder = AlertDialog.Builder(context,  R.style.CustomAlertDialog)
        val view = LayoutInflater.from(context).inflate(R.layout.alert_offer, null)
        // the listeners below read the inflated view through this box
        val viewRef = Ref.ObjectRef<View>()
        viewRef.element = view
        alertBuilder.setView(view)
        view.findViewById<TextView>(R.id.alert_offer_tv_title).text = title
        alertBuilder.setCancelable(false)
        val alertDialog = alertBuilder.create()
        alertDialog.show()

        //set listener to back button
        view.findViewById<Button>(R.id.alert_offer_back_btn).setOnClickListener(
            OfferDeclineClickListener(
                callback,
                viewRef,
                alertDialog
            )
        )

        //set listener to next button
        view.findViewById<Button>(R.id.alert_offer_submit_btn).setOnClickListener(
            OfferAcceptClickListener(
                callback,
                date,
                viewRef,
                alertDialog
            )
        )
    }

    /**
     * Combines a date-time picker with the kilometer-or-offer controls, which sit inside an
     * included layout. Every lookup of those controls goes through the included container first,
     * which limits the search to that subtree.
     */
    fun alertDateTimePickerKmOROffer(context: Context, callback: ((Boolean, Boolean, String, String, AlertDialog) -> Unit)) {
        val alertBuilder = AlertDialog.Builder(context,  R.style.CustomAlertDialog)
        val view = LayoutInflater.from(context).inflate(R.layout.date_timer_picker_popup_km_offer, null)
        // the listeners below read the inflated view through this box
        val viewRef = Ref.ObjectRef<View>()
        viewRef.element = view
        alertBuilder.setView(view)

        // shared with the listeners below, the picker updates it
        val date = Ref.ObjectRef<Date>()
        // Current time in the default time zone. It is both the picker's starting value and what
        // the submit listener reads if the picker is never moved.
        date.element = Calendar.getInstance().time
        alertBuilder.setCancelable(false)
        val alertDialog = alertBuilder.create()
        alertDialog.show()
        // shared with the listeners below, the radio group updates it
        val kilometerIsSelected = Ref.BooleanRef()
        // Starts true to match the Kilometer option checked below. That option is checked before
        // the radio-group listener exists, so the listener is not called for the default.
        kilometerIsSelected.element = true


        //set listener to back button
        view.findViewById<View>(R.id.date_timer_picker_popup_km_offer_included)
            .findViewById<Button>(R.id.fare_view_km_offer_msg_back).setOnClickListener(
            AlertDateTimePickerKmOROfferBackListener(callback, kilometerIsSelected, alertDialog)
        )

        //set listener to next button
        view.findViewById<View>(R.id.date_timer_picker_popup_km_offer_included)
            .findViewById<Button>(R.id.fare_view_km_offer_msg_submit).setOnClickListener(
            AlertDateTimePickerKmOROfferSubmitListener(date, viewRef, callback, kilometerIsSelected, alertDialog)
        )

        //set default Kilometer option
        view.findViewById<View>(R.id.date_timer_picker_popup_km_offer_included)
            .findViewById<AppCompatRadioButton>(R.id.fare_view_km_offer_msg_kilometer).isChecked =
            true
        // Bold marks the preselected option, as in alertFareViewKmOROffer.
        view.findViewById<View>(R.id.date_timer_picker_popup_km_offer_included)
            .findViewById<AppCompatRadioButton>(R.id.fare_view_km_offer_msg_kilometer).typeface =
            (Typeface.DEFAULT_BOLD)

        //set listener to radio Button
        view.findViewById<View>(R.id.date_timer_picker_popup_km_offer_included)
            .findViewById<RadioGroup>(
            R.id.fare_view_km_offer_group
        ).setOnCheckedChangeListener(
                KmOROfferCheckedChangeListener(kilometerIsSelected, viewRef, context)
            )

        //Date and Time Listener
        view.findViewById<SingleDateAndTimePicker>(R.id.date_timer_picker_popup_km_offer_date_timer_picker)
        .apply {
            // The picker default is set before the change listener is added, so the initial value
            // does not go through KmOROfferDateChangedListener.
            this.setDefaultDate(date.element)
            addOnDateChangedListener(
                KmOROfferDateChangedListener(date)
            )
        }

    }

    /**
     * Same picker flow without the kilometer-or-offer choice. The back listener gets only the
     * dialog and callback, while the submit listener also gets the date box and view box. The
     * EditText and String in callback are nullable.
     */
    fun alertDateTimePicker(context: Context, callback: ((Boolean, EditText?, String?, AlertDialog) -> Unit)) {
        val alertBuilder = AlertDialog.Builder(context, R.style.CustomAlertDialog)
        val view = LayoutInflater.from(context).inflate(R.layout.date_timer_picker_popup, null)
        // the listeners below read the inflated view through this box
        val viewRef = Ref.ObjectRef<View>()
        viewRef.element = view
        alertBuilder.setView(view)
        // shared with the listeners below, the picker updates it
        val date = Ref.ObjectRef<Date>()
        // Opening time, used as the picker default and as the submitted value when the picker is
        // left untouched.
        date.element = Calendar.getInstance().time
        alertBuilder.setCancelable(false)
        val alertDialog = alertBuilder.create()
        alertDialog.show()

        //set listener to back button
        view.findViewById<Button>(R.id.date_time_picker_btn_back).setOnClickListener(
            DateTimePickerClickListener(alertDialog, callback)
        )

        //set listener to next button
        view.findViewById<Button>(R.id.date_time_picker_btn_submit).setOnClickListener(
            DateTimePickerConfirmClickListener(date, callback, viewRef, alertDialog)
        )

        //Date and Time Listener
        view.findViewById<SingleDateAndTimePicker>(R.id.date_timer_picker)
            .apply {
                // The default is set before the listener is added, so this initial value does not
                // go through DateTimePickerDateChangedListener. The date box already holds the
                // same Date object.
                this.setDefaultDate(date.element)
                addOnDateChangedListener(DateTimePickerDateChangedListener(date))
            }
    }

    /**
     * RestrictedApi is suppressed because DialogTitle is a support-library class restricted to
     * library use, and lint flags its use from app code.
     */
    @SuppressLint("RestrictedApi")
    fun showSettingsDialog(context: Context, app_context: Context,
                                    contactPhone: String,
                                    callback:((Int)-> Unit)) {
        // The array order fixes the index the dialog reports for each item: Language 0,
        // notification sound volume 1, Contact us 2, About 3.
        val settingsOptions = arrayOf(context.getString(R.string.Language),
                                      context.getString(R.string.Notification_sound_volume),
                                      context.getString(R.string.Contact_us),
                                      context.getString(R.string.About))

        val alertDialogBuilder = AlertDialog.Builder(context, R.style.CustomAlertDialog)
        // For a plain item list, the dialog closes after a tap and passes the tapped index to
        // AlertShowSettingsDialogListener. That listener also holds both contexts, callback and
        // contactPhone.
        alertDialogBuilder.setItems(settingsOptions,
            AlertShowSettingsDialogListener(context, app_context, callback, contactPhone)
        )


        val title = DialogTitle(context)
        title.setText(context.getString(R.string.Settings))
        title.gravity = Gravity.CENTER
        title.textSize = 24f
        // textSize 24f is in sp, while the 32 top padding is in raw pixels, so the padding's
        // visual size varies with screen density.
        title.setPaddingRelative(0, 32, 0, 0)
        alertDialogBuilder.setCustomTitle(title)

        // This dialog is not set non-cancelable, so back or an outside tap closes it without
        // calling the listener.
        alertDialogBuilder.create().show()
    }

    @SuppressLint("RestrictedApi")
    fun showChangeLanguageDialog(context: Context, app_context: Context) {
        // Throws ClassCastException if context is not an Activity; the Activity is passed on to
        // the listener.
        val act = context as Activity
        val languages = arrayOf("Հայերեն", "Русский", "English")
        // Only "hy", "ru" and "en" map to an entry; for example, "ru" gives index 1 (Русский). Any
        // other stored value gives -1, which leaves no item checked.
        val locale = SHARED_PREFERENCES.getLocale(context)
        // Get and mark current selected language
        val selectedLang = when(locale) {
            "hy" -> 0
            "ru" -> 1
            "en" -> 2
            else -> -1
        }
        val alertDialogBuilder = AlertDialog.Builder(context, R.style.CustomAlertDialog)
        // In single-choice mode a tap does not close the dialog by itself.
        // AlertShowChangeLanguageListener gets the tapped index, in the order of the languages
        // array, plus both contexts and the Activity.
        alertDialogBuilder.setSingleChoiceItems(languages, selectedLang,
            AlertShowChangeLanguageListener(context, app_context, act))
        val title = DialogTitle(context)
        title.text = context.getString(R.string.Language)
        title.gravity = Gravity.CENTER
        title.textSize = 24f
        title.setPaddingRelative(0, 32, 0, 0)
        alertDialogBuilder.setCustomTitle(title)

        // Show dialog
        alertDialogBuilder.create().show()
    }

    fun showChangeNotificationVolume(context: Context, callback: ((Int) -> Unit)) {
        val builder = AlertDialog.Builder(context, R.style.CustomAlertDialog)
        val view = LayoutInflater.from(context).inflate(R.layout.alert_notification_volume, null)
        builder.setView(view)

        // The preview sound is loaded into this Player once per dialog, and the Player is handed
        // to the seek listener.
        val sound = Player(context).also { it.addSound(R.raw.notification_volume_preview) }
        //reading saved volume, shared with the listeners below
        val prefs: SharedPreferences? = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
        val vollume = Ref.IntRef()
        // 100 is used when no volume has been saved yet.
        vollume.element = prefs!!.getInt("notification_volume", 100)

        // Progress is set before the change listener is attached, so restoring the saved value
        // does not reach AlertShowChangeNotificationVolumeSeekListener.
        view.findViewById<SeekBar>(R.id.seekBar).progress = vollume.element

        builder.setCancelable(false)
        view.findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(AlertShowChangeNotificationVolumeSeekListener(vollume, context, sound))

        val alertDialog = builder.create()
        alertDialog.show()

        // The button listener shares the vollume box with the seek listener. It therefore reads
        // the last value set by dragging, or the saved value (100 if none was saved) when the bar
        // was never moved.
        view.findViewById<Button>(R.id.alert_notification_volume_btn).setOnClickListener(
            AlertShowChangeNotificationVolumeClickListener(alertDialog, callback, vollume)
        )
    }

    /**
     * Requires an Activity; the message and the no-argument callback go to CloseAppRunnable on the
     * UI thread.
     */
    fun alertCloseApp(context: Context, msg: String, callback: () -> Unit) {
        (context as Activity).runOnUiThread(CloseAppRunnable(context, msg, callback))
    }

    /**
     * Same pattern as alertCloseApp, with a Boolean callback whose value comes from
     * CloseAppTryAgainRunnable.
     */
    fun alertCloseAppTryAgain(context: Context, title:String, callback: (Boolean) -> Unit) {
        (context as Activity).runOnUiThread(CloseAppTryAgainRunnable(context, title, callback))
    }

    /**
     * Creates a DynamicView with no attribute set, pins it to the top centre of layout, adds it,
     * and returns it to the caller.
     */
    fun alertShowHowToUse(context: Context, layout: RelativeLayout): DynamicView {
        val dynamicView = context.let { DynamicView(it, null) }
        // If DynamicView starts without RelativeLayout params, this first call creates
        // WRAP_CONTENT ones. The second call then finds and extends those params, so the view ends
        // up with both rules.
        addOrRemoveProperty(dynamicView, RelativeLayout.ALIGN_PARENT_TOP, true)
        addOrRemoveProperty(dynamicView, RelativeLayout.CENTER_HORIZONTAL, true)
        // The rules are in place before addView, so the first layout pass already sees them.
        layout.addView(dynamicView)
        return dynamicView
    }

    /**
     * This adds the rule to v's RelativeLayout params, or removes it when flag is false. A view
     * without such params gets fresh WRAP_CONTENT ones.
     */
    private fun addOrRemoveProperty(v: View, property: Int, flag: Boolean) {
        // as? yields null both for missing params and for params of another type. Params of
        // another type, such as FrameLayout ones, are replaced rather than converted, so their
        // width, height and margins are lost.
        val params = v.layoutParams as? RelativeLayout.LayoutParams ?: RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        if (flag) {
            params.addRule(property)
        } else {
            params.removeRule(property)
        }
        // Assigning the params back is needed when they are new. setLayoutParams also requests a
        // layout pass, so an added or removed rule takes effect.
        v.layoutParams = params
    }
}

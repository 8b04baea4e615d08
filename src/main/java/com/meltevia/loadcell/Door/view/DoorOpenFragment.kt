/*
 * Runs the door selection and open/close screen. It reads the active doors and the door count from
 * shared preferences and draws one selectable tile per active door. It then opens the chosen doors
 * one at a time through the models: for each door it sends an open request, shows the opened-door
 * view, waits 8 s and then polls the close state every 2 s until the reply is "True", speaking
 * status with Speakerbox. The presenter callbacks that change views post that work to the UI
 * thread. The shared fields checked, door_id, openDoorcount and the timer fields tie these steps
 * together, while a 5 s error countdown and a 60 s page countdown run beside them.
 */
package com.meltevia.loadcell.Door.view

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton

import com.mapzen.speakerbox.Speakerbox
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.Door.model.DoorCloseModel
import com.meltevia.loadcell.Door.model.DoorOpenModel
import com.meltevia.loadcell.Door.model.ItemBillingModel
import com.meltevia.loadcell.Door.presenter.DoorClosePresenter
import com.meltevia.loadcell.Door.presenter.DoorOpenPresenter
import com.meltevia.loadcell.Door.presenter.ItemBillingPresenter
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Utils.CarouselEffectTransformer
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.ImagePagerAdapter
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment

import `in`.goodiebag.carouselpicker.CarouselPicker

import java.util.ArrayList
import java.util.HashMap

import org.jetbrains.anko.doAsync
import org.json.JSONObject

import timber.log.Timber

class DoorOpenFragment : BaseFragment(),DoorOpenPresenter,DoorClosePresenter,ItemBillingPresenter {

    /**
     * Preference store "Load_cell_data". initVariables reads door_id, doorSize and order_id from
     * it and sets PAGE to DOOR_OPEN, and checkForRefund reads payment_type and order_id from it.
     */
    lateinit var sp: SharedPreferenceHelper
    /**
     * Number of door tiles currently selected. The tile click listener adds or removes one per
     * toggle, and checkDoor compares it with doorClosedCount.
     */
    var selectedDoor = 0
    /**
     * Counts the tiles createDoor builds.
     */
    var activeDoor = 0
    /**
     * Per-door state indexed by door number: "false" when a tile is built, "true" while it is
     * selected, and "closed" once updateDoorCloseResponse confirms the close. createDoor never
     * sets slot 0.
     */
    internal var checked = arrayOfNulls<String>(10)
    /**
     * Highest door number that createDoor, checkDoor and setupViewPager walk. It is replaced by
     * the stored doorSize preference when that preference is non-empty.
     */
    var doorSize = 4
    /**
     * Tile view for each door number, kept so checkDoor can disable every tile once opening
     * starts.
     */
    internal var buttonHolder = arrayOfNulls<RelativeLayout>(10);
    /**
     * Holds "active" at each door number listed in the stored door_id string. Other slots stay
     * null and get no tile.
     */
    internal  var doorActive= arrayOfNulls<String>(10)
    /**
     * Labels indexed by door number minus one; there are four entries, as in doorIcon.
     */
    internal var doorText = arrayOf("DOOR 1", "DOOR 2", "DOOR 3", "DOOR 4")


    internal lateinit var imageItems : MutableList<Int>
    internal lateinit var imageAdapter: CarouselPicker.CarouselViewAdapter
    /**
     * Set while the close alert is showing, so the repeated negative replies every 2 s do not
     * restart its fade-in.
     */
    internal var isAnimating = false
    internal lateinit var doorOpenModel: DoorOpenModel
    internal lateinit var tr: TableRow

    internal lateinit var doorCloseModel: DoorCloseModel
    internal lateinit var itemBillingModel: ItemBillingModel

    private lateinit var handlerTimer: Handler;

    /**
     * Carousel page for the next opened door. setupViewPager resets it, and each successful open
     * advances it.
     */
    internal var carouselDoorCount = 0

    lateinit var speakerbox: Speakerbox
    /**
     * Tile images indexed by door number minus one.
     */
    internal var doorIcon = arrayOf(
        R.drawable.cold_section, R.drawable.snacks, R.drawable.beverages, R.drawable.package_food
    )
    /**
     * Opened-door images, also indexed by door number minus one. setupViewPager puts the selected
     * ones in the top carousel and uses all of them for the background pager.
     */
    internal var dooropenIcon= arrayOf(R.drawable.open_door_coldsection, R.drawable.open_door_packagefood, R.drawable.open_door_beverages, R.drawable.open_door_packagefood)

    /**
     * The starters below cancel any earlier countdown in the same field before making a new one,
     * and onDestroy cancels all five fields.
     */
    internal var close_door_timer: CountDownTimer? = null
    internal var close_door_timer_loop: CountDownTimer? = null
    internal var countDownTimer: CountDownTimer? = null
    internal var errorPageTimer: CountDownTimer? = null
    internal var errorTimer : CountDownTimer? = null
    internal var doorCloseFadeInAnimation : Animation? = null

    /**
     * Guard for checkDoor: once it is 1, later checked doors in the same pass are skipped, so each
     * call sends at most one open request.
     */
    var openDoorcount = 0
    /**
     * Door currently being opened or closed. It is used in close requests, event logging, spoken
     * messages and toolbar headings.
     */
    internal var door_id = 0
    var doorClosedCount = 0
    lateinit var order_id : String

    var doorCloseAttempt = 0
    /**
     * Becomes 1 on the first successful open, so the door grid and the open button are hidden only
     * then.
     */
    var doorTransactionCount = 0


    override fun setLayoutId(): Int {
        // The open and close callbacks use this Speakerbox, built on the application object, to
        // speak door status.
        speakerbox = Speakerbox(activity!!.application)
        return R.layout.fragment_door_open
    }

    /**
     * Sets up the screen. It hides the system bars and toolbar extras, builds the three models
     * with this fragment as their presenter, and reads the door list. It then builds the tiles,
     * starts the page countdown and wires the open and back buttons.
     */
    override fun initVariables(view: View) {
        Timber.d("DoorOpenFragment loaded")
        hideNavigation();

        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
        // The VIP card's welcome overlay is still up when this screen comes.
        (activity as MainActivity).hideError()
        (activity as MainActivity).showBackBtn()



        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Select Doors"
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE

        itemBillingModel = ItemBillingModel(view.context,this)
        sp = SharedPreferenceHelper("Load_cell_data", context)
        sp.addString("PAGE", "DOOR_OPEN")

        doorOpenModel = DoorOpenModel(view.context,this)
        doorCloseModel = DoorCloseModel(view.context,this)

        this.view!!.findViewById<LinearLayout>(R.id.loader).visibility = View.VISIBLE
        EventLogger.addEvent(context!!, Event.DOOR_PAGE_LOADED, HashMap())

        val door = sp.getString("door_id")

        // An empty stored doorSize keeps the default of 4.
        if(sp.getString("doorSize").length > 0){
            doorSize = Integer.parseInt(sp.getString("doorSize"))

        }

        // each character of the stored string is a door number digit
        for(i in 0 until door.length){
            // Subtracting 48, the ASCII code of '0', turns a digit character into its number, so
            // "13" marks slots 1 and 3 active.
            val  doorNo = (door.get(i)).toInt() - 48;
            doorActive[doorNo] = "active";
        }

        order_id = sp.getString("order_id")

        this.view!!.findViewById<LinearLayout>(R.id.loader).visibility = View.INVISIBLE
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        (activity as MainActivity).setToolbarSetting()


        // createDoor reads doorActive and doorSize, so it has to run after they are filled above.
        createDoor()
        pageTimeoutTimer();

        this.view!!.findViewById<CircularProgressButton>(R.id.open_door).setOnClickListener(OpenDoorClickListener(this))
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener(BackButtonClickListener(this))
    }

    /**
     * Restarts the 60 s page countdown with 1 s ticks, cancelling any previous one so that only
     * one runs.
     */
    private fun pageTimeoutTimer() {
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownTimer = null
        }
        countDownTimer = PageTimeoutTimer(this,60000, 1000)
        countDownTimer!!.start()
    }

    /**
     * Immersive sticky fullscreen hides the status and navigation bars, which reappear only
     * briefly after an edge swipe. The layout flags keep content sized as if the bars were absent.
     */
    fun hideNavigation(){
        activity?.window?.decorView?.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    internal fun errorPageTimer(page: Int) {
        if (errorPageTimer != null) {
            errorPageTimer!!.cancel()
            errorPageTimer = null
        }
        // Restarts the 5 s error countdown. The page argument is passed through unchanged; both
        // error handlers pass 2.
        errorPageTimer = ErrorPageTimer(this!!,page,5000, 1000)
        errorPageTimer!!.start()
    }

    /**
     * Sends one close check 2 s after it starts. updateDoorCloseResponse calls it again on every
     * negative reply, so checks repeat every 2 s until the door reports closed or
     * handleNetworkError cancels close_door_timer_loop.
     */
    private fun doorClosePollTimer() {
        if (close_door_timer_loop != null) {
            close_door_timer_loop!!.cancel()
            close_door_timer_loop = null
        }
        close_door_timer_loop = object : CountDownTimer(2000, 1000) {
            override fun onTick(l: Long) {}

            override fun onFinish() {
                doorCloseModel.sendDoorCloseRequest(door_id)
            }
        }
        close_door_timer_loop!!.start()
    }

    /**
     * The first close check is sent 8 s after the door opens. The countdown is kept in
     * close_door_timer, so cancelling that field stops it.
     */
    private fun timerToCloseDoor() {
        if (close_door_timer != null) {
            close_door_timer!!.cancel()
            close_door_timer = null
        }


        close_door_timer = object : CountDownTimer(8000, 1000) {
            override fun onTick(l: Long) {}

            override fun onFinish() {
                // The countdown text is hidden when the first close check goes out.
                val timer = view!!.findViewById<TextView>(R.id.timer_door)

                if (timer != null) {
                    timer.visibility = View.INVISIBLE
                }


                doorCloseModel.sendDoorCloseRequest(door_id)
            }
        }
        close_door_timer!!.start()
    }

    /**
     * Builds a tile for each active door from 1 to doorSize. Each tile has its image, its label, a
     * border background and a click toggle, and is followed in the same row by a 30-wide spacer.
     */
    private fun createDoor() {

        for (i in 1 ..  doorSize) {

            if (doorActive[i] == "active") {
                // Each odd door number starts a new TableRow, giving two doors per row: doors 1
                // and 2 share the first row, 3 and 4 the next. An even door with no row yet starts one.
                if (i % 2 == 1 || !::tr.isInitialized) {
                    tr = TableRow(context)
                    view!!.findViewById<TableLayout>(R.id.table_layout).addView(tr)
                    tr.gravity = Gravity.CENTER
                    tr.setPadding(20, 20, 0, 20)
                }

                val relativeLayout = RelativeLayout(context)
                relativeLayout.minimumHeight = 250
                relativeLayout.minimumWidth = 250

                relativeLayout.setBackground(resources.getDrawable(R.drawable.border, null))
                val relativeParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

                val doorImage  = ImageView(context)
                // The view id equals the door number, so the label rule below can place the label
                // relative to this image.
                doorImage.id = i
                doorImage.setBackground(resources.getDrawable(doorIcon[i - 1], null))
                relativeLayout.addView(doorImage, relativeParams)

                val textViewParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val textView  = TextView(context)

                textView.text = doorText[i - 1]
                textView.setTextColor(Color.BLACK)

                textViewParams.setMargins(0, 15, 0, 0)
                // Puts the label under the image, using the id set above, and centres it
                // horizontally.
                textViewParams.addRule(RelativeLayout.BELOW, doorImage.id)
                textViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)

                relativeLayout.addView(textView, textViewParams)

                // Counts each built tile in activeDoor and enables it.
                if(doorActive[i] == "active"){
                    activeDoor = activeDoor + 1;
                    relativeLayout.setEnabled(true)
                } else if (doorActive[i] == null) {
                    relativeLayout.setEnabled(false)
                }
                tr.addView(relativeLayout)

              val  space =  Space(context)
                space.minimumHeight = 150
                space.minimumWidth = 30

                tr.addView(space)

                // Every built tile starts unselected.
                checked[i] = "false"
                val doorIndex: Int = i
                relativeLayout.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(clickedView: View) {

                            // A tap toggles the tile between selected (5 px padding and the
                            // selected border) and unselected, and keeps selectedDoor equal to the
                            // number of "true" slots. For example, tapping doors 1 and 3 gives 2,
                            // and tapping 3 again gives 1.
                            if (checked[doorIndex] == "false") {
                                relativeLayout.setPadding(5, 5, 5, 5)
                                relativeLayout.setBackground(resources.getDrawable(R.drawable.border_selected, null))
                                checked[doorIndex] = "true"
                                selectedDoor = selectedDoor + 1;

                            } else {
                                relativeLayout.setPadding(0, 0, 0, 0)
                                relativeLayout.setBackground(resources.getDrawable(R.drawable.border, null))
                                checked[doorIndex] = "false"
                                selectedDoor = selectedDoor - 1;
                            }


                            // The open button shows only while at least one door is selected.
                            if (selectedDoor > 0 ) {
                                view!!.findViewById<CircularProgressButton>(R.id.open_door).visibility = View.VISIBLE
                            } else {
                                view!!.findViewById<CircularProgressButton>(R.id.open_door).visibility = View.INVISIBLE

                            }
                        }
                    }
                )
                buttonHolder[i] =  relativeLayout
            }
        }
    }

    /**
     * Advances the door sequence. While doorClosedCount is below selectedDoor, it disables every
     * tile and, if openDoorcount is 0, requests the lowest-numbered door still marked "true";
     * doors marked "closed" are skipped. Otherwise it replaces the screen with
     * ItemBillingFragment. For example, with doors 2 and 4 selected and checked[2] already
     * "closed", a call with openDoorcount 0 requests door 4.
     */
    fun checkDoor() {

        if (doorClosedCount < selectedDoor) {
            for (i in 1..doorSize) {
                if (buttonHolder[i] != null) {
                    buttonHolder[i]!!.setEnabled(false)
                }

                if (checked[i] == "true" && openDoorcount == 0) {
                    openDoorcount = 1
                    door_id = i
                    doorOpenModel.sendDoorOpenRequest(door_id,"")
                }

            }
        } else {
            (activity as MainActivity).changeFragment(ItemBillingFragment(), false, false, false)
        }

    }


    /**
     * The countdowns run independently of the fragment, and their callbacks use view!! and the
     * models, so they are stopped here rather than left to fire later.
     */
    override fun onDestroy() {

        if (this!!.countDownTimer != null) {
            this!!.countDownTimer!!.cancel()
        }
        if(errorPageTimer != null)
            errorPageTimer!!.cancel()

        if (close_door_timer != null)
            close_door_timer!!.cancel()

        if (close_door_timer_loop != null)
            close_door_timer_loop!!.cancel()
        if (errorTimer != null)
            errorTimer!!.cancel()

        super.onDestroy()
    }


    /**
     * Sets the top pager up as a carousel. Neighbouring pages stay drawn outside its bounds, 5 px
     * apart, up to three pages are kept offscreen on each side, and CarouselEffectTransformer
     * transforms each page.
     */
    fun carouselInit() {

        view!!.findViewById<ViewPager>(R.id.viewpagerTop).clipChildren = false
        view!!.findViewById<ViewPager>(R.id.viewpagerTop).pageMargin = 5
        view!!.findViewById<ViewPager>(R.id.viewpagerTop).offscreenPageLimit = 3
        view!!.findViewById<ViewPager>(R.id.viewpagerTop).setPageTransformer(false, CarouselEffectTransformer(context))
    }


    /**
     * Fills the top pager with the opened-door image of each selected door, in door order, and the
     * background pager with all four opened-door images.
     */
    internal fun setupViewPager() {

        imageItems = ArrayList()
        for (i in 1..doorSize) {
            if (checked[i] == "true")
                imageItems.add(dooropenIcon[i - 1])
        }

        carouselDoorCount = 0
        val pagerAdapter = ImagePagerAdapter(context, imageItems.toIntArray(), 1)
        view!!.findViewById<ViewPager>(R.id.viewpagerTop).adapter = pagerAdapter

        val backgroundAdapter = ImagePagerAdapter(context, dooropenIcon.toIntArray(), 2)
        view!!.findViewById<ViewPager>(R.id.viewPagerBackground).adapter = backgroundAdapter

        // Keeps the background pager in step. While the top pager scrolls, the background scrolls
        // to the same fractional page; when scrolling stops, it jumps to the last selected page.
        view!!.findViewById<ViewPager>(R.id.viewpagerTop).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            var index = 0
            override fun onPageScrollStateChanged(state: Int) {

                if(state == ViewPager.SCROLL_STATE_IDLE)
                {
                   view!!.findViewById<ViewPager>(R.id.viewPagerBackground).setCurrentItem(index)

                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                // For example, width 1080, position 1 and offset 0.5 give scrollTo(1620, 0),
                // halfway between background pages 1 and 2.
                val width: Int = view!!.findViewById<ViewPager>(R.id.viewPagerBackground).getWidth()
                view!!.findViewById<ViewPager>(R.id.viewPagerBackground).scrollTo((width * position + width * positionOffset).toInt(), 0)
            }

            override fun onPageSelected(position: Int) {
                index = position
            }

        })

    }

    /**
     * Replaces the door view with the timed-out layout and its countdown text, hides the toolbar,
     * starts the 5 s error countdown and stops the page countdown. The work is posted to the UI
     * thread, so it can be called from a model callback.
     */
    override fun handleOpenDoorError() {
        activity!!.runOnUiThread {

            try {

                view!!.findViewById<Button>(R.id.door_tryagain).isEnabled = true
                view!!.findViewById<Button>(R.id.door_tryagain).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.door_timer).visibility = View.VISIBLE

                view!!.findViewById<RelativeLayout>(R.id.door_open_layout).visibility = View.GONE
                activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                view!!.findViewById<RelativeLayout>(R.id.timedout_door_layout).visibility = View.VISIBLE


                errorPageTimer(2);
                countDownTimer!!.cancel()
                view!!.findViewById<TextView>(R.id.door_text1).text = "Unable to open door.\nPlease proceed with next door"
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Shows the same error screen as handleOpenDoorError. First it stops both close timers and the
     * page countdown, so no further close check goes out.
     */
    override fun handleNetworkError() {
        activity!!.runOnUiThread {

            try {

                if (close_door_timer_loop != null)
                    close_door_timer_loop!!.cancel()
                if (close_door_timer != null)
                    close_door_timer!!.cancel()

                if (countDownTimer != null) {
                    countDownTimer!!.cancel()
                }

                view!!.findViewById<Button>(R.id.door_tryagain).isEnabled = true
                view!!.findViewById<TextView>(R.id.door_timer).visibility = View.VISIBLE
                view!!.findViewById<Button>(R.id.door_tryagain).visibility = View.GONE

                view!!.findViewById<RelativeLayout>(R.id.door_open_layout).visibility = View.GONE
                activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.GONE
                view!!.findViewById<RelativeLayout>(R.id.timedout_door_layout).visibility = View.VISIBLE


                errorPageTimer(2);
                view!!.findViewById<TextView>(R.id.door_text1).text = "Unable to close door.\nPlease proceed with next door"


            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends a zero-amount request for the stored order on a background thread. It calls paytmDebit
     * when payment_type equals "paytm" ignoring case and upiRefund when it is exactly "upi"; any
     * other value sends nothing.
     */
    fun checkForRefund(mobile: String) {
        doAsync {
            Log.d("api call", "check for refund function" )

            if (sp.getString("payment_type").equals ("paytm", true)) {

                val payload = JSONObject()
                payload.put("order_id", sp.getString("order_id"))
                payload.put("amount", 0)
                payload.put("user_id", mobile)
                itemBillingModel.paytmDebit(payload)

            } else if (sp.getString("payment_type") == "upi") {
                val payload = JSONObject()
                payload.put("order_id", sp.getString("order_id"))
                payload.put("user_id", mobile)
                payload.put("amount", 0)
                itemBillingModel.upiRefund(payload)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Disposes the progress button once the base view teardown has run.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        view!!.findViewById<CircularProgressButton>(R.id.open_door).dispose()
    }


    override fun updateGetSale(res: String) {
    }

    override fun updatePaymentDebit(res: String?) {
    }

    override fun updateCheckDoorResponse(res: String?) {
    }

    /**
     * Handles the reply to an open request. "True" in any case counts as opened; anything else
     * goes to handleOpenDoorError. On success it speaks the door number, then on the UI thread
     * switches to the opened-door view, logs the per-door event, starts the 8 s close timer and
     * moves the carousel on.
     */
    override fun updateDoorOpenResponse(res: String) {

        Log.d("open response", res)

        if (res.equals("True", true)) {

            speakerbox.play("Door " + door_id + " is open now")
            activity!!.runOnUiThread(object: Runnable {
                override fun run() {

                    try{

                    // Only the first successful open hides the selection grid and the open button;
                    // later doors reuse the opened-door view.
                    if (doorTransactionCount == 0) {
                        view!!.findViewById<RelativeLayout>(R.id.door_layout).visibility = View.GONE
                        view!!.findViewById<CircularProgressButton>(R.id.open_door).stopAnimation()
                        view!!.findViewById<CircularProgressButton>(R.id.open_door).visibility = View.GONE
                        doorTransactionCount++
                    }


                    // A door number outside 1 to 4 logs no event.
                    when(door_id){
                        1 ->  EventLogger.addEvent(context!!, Event.DOOR_1_OPEN_SUCCESS, HashMap())
                        2 ->  EventLogger.addEvent(context!!, Event.DOOR_2_OPEN_SUCCESS, HashMap())
                        3 ->  EventLogger.addEvent(context!!, Event.DOOR_3_OPEN_SUCCESS, HashMap())
                        4 ->  EventLogger.addEvent(context!!, Event.DOOR_4_OPEN_SUCCESS, HashMap())


                    }

                    view!!.findViewById<RelativeLayout>(R.id.bill_info).visibility = View.VISIBLE
                    activity!!.findViewById<Button>(R.id.back_btn).visibility = View.GONE
                    activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
                    activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
                    activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
                    activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Door $door_id is open"
                    // The close check sent when this countdown ends uses door_id as it stands at
                    // that moment.
                    timerToCloseDoor();
                    activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
                    (activity as MainActivity).setToolbarSetting()

                    // Animates the carousel to this door's page, after which carouselDoorCount
                    // points at the next door's page: pages 0 and then 1 for two selected doors.
                    view!!.findViewById<ViewPager>(R.id.viewpagerTop).setCurrentItem(carouselDoorCount, true)
                    carouselDoorCount++
                    view!!.findViewById<RelativeLayout>(R.id.single_door_layout).visibility = View.VISIBLE

                    Log.d("door is open", res)

                    }catch (e: java.lang.Exception){
                        e.printStackTrace();
                    }
                }
            })

        } else {
            handleOpenDoorError()
        }
    }

    /**
     * A failed door check is routed to handleNetworkError, which also stops the close timers.
     */
    override fun handleCheckDoorError(error: String) {
       handleNetworkError();
    }

    /**
     * Handles the reply to a close check. "True" in any case marks the door "closed" so checkDoor
     * skips it, logs and speaks the close, and posts DoorCloseSuccessRunnable. Any other reply
     * shows the close alert unless it is already showing, and schedules another check in 2 s. An
     * exception while handling the reply goes to handleNetworkError.
     */
    override fun updateDoorCloseResponse(res: String) {

        try {

            if (res.equals("True", true)) {
                Log.d("response", res)

                checked[door_id] = "closed"
                when(door_id){
                    1 ->  EventLogger.addEvent(context!!, Event.DOOR_1_CLOSE_SUCCESS, HashMap())
                    2 ->  EventLogger.addEvent(context!!, Event.DOOR_2_CLOSE_SUCCESS, HashMap())
                    3 ->  EventLogger.addEvent(context!!, Event.DOOR_3_CLOSE_SUCCESS, HashMap())
                    4 ->  EventLogger.addEvent(context!!, Event.DOOR_4_CLOSE_SUCCESS, HashMap())


                }
                speakerbox.play("Door " + door_id + " is closed now")
              activity!!.runOnUiThread(DoorClosePresenter.DoorCloseSuccessRunnable(this))

            } else {

                activity!!.runOnUiThread {
                    if (isAnimating == false) toggleDoorCloseImageText(true)
                    doorClosePollTimer();
                }

                // This prompt is spoken on every negative reply, so every 2 s for as long as the
                // door stays open.
                speakerbox.play(" Please close door " + door_id)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handleNetworkError();
        }
    }

    /**
     * Passing true shows the "PLEASE CLOSE DOOR n" alert fading in, in place of the opened-door
     * view, and hides the toolbar heading. Passing false removes the alert, clears its animations
     * and shows the heading "Door n is closed". The fade-in animation is loaded again on each
     * call.
     */
    internal fun toggleDoorCloseImageText(status:Boolean = true) {

        try {
            doorCloseFadeInAnimation  = AnimationUtils.loadAnimation(context, R.anim.fade_in)

            if (status) {


                view!!.findViewById<TextView>(R.id.door_close_alert_txt)?.setText("PLEASE CLOSE DOOR " + door_id)
                isAnimating = true

                view!!.findViewById<RelativeLayout>(R.id.single_door_layout)?.visibility = View.GONE
                activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.INVISIBLE
                activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
                activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
                view!!.findViewById<ImageView>(R.id.door_close_alert_img)?.visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.door_close_alert_txt)?.visibility = View.VISIBLE

                view!!.findViewById<ImageView>(R.id.door_close_alert_img)?.startAnimation(doorCloseFadeInAnimation)
                view!!.findViewById<TextView>(R.id.door_close_alert_txt)?.startAnimation(doorCloseFadeInAnimation)


            } else {

                isAnimating = false
                view!!.findViewById<ImageView>(R.id.door_close_alert_img)?.visibility = View.GONE
                view!!.findViewById<TextView>(R.id.door_close_alert_txt)?.visibility = View.GONE
                view!!.findViewById<ImageView>(R.id.door_close_alert_img)?.clearAnimation()
                view!!.findViewById<TextView>(R.id.door_close_alert_txt)?.clearAnimation()
                view!!.findViewById<RelativeLayout>(R.id.single_door_layout)?.visibility = View.VISIBLE
                activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.VISIBLE
                activity!!.findViewById<TextView>(R.id.toolbar_heading).text = "Door $door_id is closed"
                activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.GONE
                activity!!.findViewById<ImageView>(R.id.logo).visibility = View.GONE
            }
        }catch (e: Exception){
            e.printStackTrace()
        }

    }

    override fun setViewPresenter(): BaseViewPresenter? {
       return null
    }

    override fun showProgress(isCancelable: Boolean) {
    }

    override fun removeProgress() {
    }

    /**
     * This overload posts NetworkErrorRunnable to the UI thread instead of showing the error
     * screen directly.
     */
    override fun handleNetworkError(error: String?) {
        activity!!.runOnUiThread(NetworkErrorRunnable(this))
    }

    override fun handlePaymentError(error: String?) {
    }

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {
    }


}

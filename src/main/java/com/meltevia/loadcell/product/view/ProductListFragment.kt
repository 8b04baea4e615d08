/*
 * Shows the machine's products door by door as a grid of cards, lets the user pick unit counts,
 * and hands the selection to the cart. initVariables reads its settings, starts a 60-second idle
 * timer and calls doProductsLoading. That method either rebuilds a saved selection from
 * SharedPreferenceHelper or asks ProductModel, which holds this fragment as its ProductPresenter,
 * so updateProductList and getObjectFromJson fill products, zeroQuantityProducts and productKeys.
 * fillDoorList and fillProductView then draw the door tabs and the cards, and openCartFragment
 * writes the selection back through populateJson. Several CountDownTimers drive timeouts and must
 * all be cancelled when the view or fragment is destroyed.
 */
package com.meltevia.loadcell.product.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.Paint
import android.os.CountDownTimer
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.meltevia.loadcell.Adapter.CommonRecyclerAdapter
import com.meltevia.loadcell.Adapter.PopulationListener
import com.meltevia.loadcell.Constants.Event
import com.meltevia.loadcell.MainActivity
import com.meltevia.loadcell.Pojos.Offers
import com.meltevia.loadcell.Pojos.Product.ProductDetails
import com.meltevia.loadcell.Pojos.Product.ProductItem
import com.meltevia.loadcell.Pojos.Product.Skus
import com.meltevia.loadcell.R
import com.meltevia.loadcell.Settings.view.RefillPhoneFragment
import com.meltevia.loadcell.Utils.CommonUtil
import com.meltevia.loadcell.Utils.EventLogger
import com.meltevia.loadcell.Utils.SharedPreferenceHelper
import com.meltevia.loadcell.product.model.ProductModel
import com.meltevia.loadcell.product.presenter.ProductPresenter
import com.meltevia.loadcell.v2UI.view.MobileFragment
import com.meltevia.nueecore.basePresenter.BaseViewPresenter
import com.meltevia.nueecore.common.BaseFragment
import com.shashank.sony.fancydialoglib.Animation
import com.shashank.sony.fancydialoglib.FancyAlertDialog
import com.shashank.sony.fancydialoglib.FancyAlertDialogListener
import com.shashank.sony.fancydialoglib.Icon
import com.squareup.picasso.Picasso
import com.travijuu.numberpicker.library.NumberPicker
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.HashMap
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ProductListFragment : BaseFragment(), ProductPresenter {

    /**
     * Rebuilt by populateJson from the items with at least one selected unit and attached to
     * productDetails.skus.
     */
    private var skusList: ArrayList<Skus>? = null
    /**
     * Created in initVariables with this fragment as its presenter; it is lateinit, so
     * loadProducts fails if called before initVariables.
     */
    private lateinit var productModel: ProductModel
    internal lateinit var phone: String
    /**
     * Preference store "Load_cell_data". It carries the state this screen shares across fragments:
     * tab_config, offers_list, selected_product_list, available_doors, door_id, initTxn and the
     * saved totals.
     */
    lateinit var sp: SharedPreferenceHelper
    /**
     * Number of units picked over all products; saved as total_count for the cart.
     */
    internal var cartCount = 0
    /**
     * Replaced with a new instance on every setUpDoorAdapter call.
     */
    private lateinit var doorAdapter: CommonRecyclerAdapter<String>
    /**
     * One "Door <id>" label per entry of doors, in the same order; setUpDoorAdapter uses its size
     * as the grid column count.
     */
    lateinit var doorTextList: ArrayList<String>
    /**
     * Id of the door whose products are on screen; it starts at 1 and changes only when an enabled
     * door tab is tapped.
     */
    internal var doorSelected = 1
    /**
     * Door ids in the order they were received, appended by getObjectFromJson or by the restore in
     * doProductsLoading, and saved as available_doors.
     */
    internal var doors: ArrayList<Int> = ArrayList()
    /**
     * Sorted distinct doors that hold at least one selected unit; rebuilt by populateJson and
     * saved as doors_to_open.
     */
    private var doorList: ArrayList<Int> = ArrayList()
    /**
     * Items with stock (quantity above 0); getProductsFromDoor lists them first for a door.
     */
    internal var products: ArrayList<ProductItem>? = ArrayList()
    private var offerList: ArrayList<Offers> = ArrayList()
    /**
     * Items with quantity 0, still shown after the in-stock items of their door and covered by a
     * blur overlay.
     */
    internal var zeroQuantityProducts: ArrayList<ProductItem>? = ArrayList()
    /**
     * Prints at most one decimal and drops a trailing zero, e.g. 45.0 becomes "45" and 12.34
     * becomes "12.3".
     */
    internal var df: DecimalFormat = DecimalFormat("###.#")
    /**
     * Running total saved as total_bill_amount by populateJson and read back by doProductsLoading.
     */
    internal var totalBill = 0.0
    /**
     * 0 or 1, set by getProductsFromDoor and read straight afterwards by fillProductView.
     */
    private var doorHasStock: Int = 0
    /**
     * Running total saved as calculated_price; openCartFragment treats 0.0 as an empty cart, and
     * cartItemCheck prints it on the cart bar.
     */
    internal var invoiceAmount: Double = 0.0
    /**
     * Key is "trayId,skuId", e.g. tray 3 and sku 117 give "3,117". It holds both in-stock and
     * zero-quantity items, populateJson serializes all of its values, and onBindViewHolder reads
     * every card's item from here.
     */
    private var productKeys: HashMap<String, ProductItem> = HashMap()
    /**
     * Sku id as text to its offer, filled by getOffers; a later offer for the same sku replaces
     * the earlier one.
     */
    private var offerKeys: HashMap<String, Offers> = HashMap()
    /**
     * 60-second idle timer; when it runs out, the screen is replaced by the landing fragment.
     */
    internal var countDownTimer: CountDownTimer? = null
    internal var errorTimer: CountDownTimer? = null
    /**
     * 15-second timer started by the back button while a transaction is pending.
     */
    private var timedOutTimer: CountDownTimer? = null
    /**
     * Built by populateJson with order id, total amount and the selected skus.
     */
    private var productDetails: ProductDetails? = null
    private var productJsonArray: JSONArray? = null
    /**
     * OpenCartTimer started after initTransaction on the product landing page.
     */
    private var initTxnTimer: CountDownTimer? = null
    /**
     * Time of the first logo tap in the current 3-second window of the hidden gesture.
     */
    private var startMillis: Long = 0
    private var debugclicks = 0
    /**
     * Parsed from tab_config in setupToolbar; an empty object when missing or invalid, so
     * optString("landing_page") yields "" and every check takes the non-product branch.
     */
    var tabConfig: JSONObject = JSONObject()

    override fun setLayoutId(): Int {
        return R.layout.fragment_product_list
    }

    /**
     * No BaseViewPresenter is used; this fragment works with ProductModel directly.
     */
    override fun setViewPresenter(): BaseViewPresenter? {
        return null
    }

    override fun initVariables(view: View) {
        sp = SharedPreferenceHelper("Load_cell_data", context)
        // Must run before the timer and the branch below: setupToolbar is where tabConfig is
        // parsed from tab_config.
        setupToolbar()
        productModel = ProductModel(view.context, this)
        // The in-fragment cart bar and the toolbar cart icon behave alike: stop the idle timer so
        // it cannot replace the screen, then open the cart.
        requireView().findViewById<LinearLayout>(R.id.move_to_cart).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                countDownTimer!!.cancel()
                openCartFragment()
            }
        })
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                countDownTimer!!.cancel()
                openCartFragment()
            }
        })
        // Start on the loader; doProductsLoading, fillProductView or handleProductNotFound switch
        // to the product or empty layout later.
        requireView().findViewById<LinearLayout>(R.id.product_loader).visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.no_item_found).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.product_layout).visibility = View.GONE
        EventLogger.addEvent(context!!, Event.PRODUCT_PAGE_LOADED, HashMap<String, String>())
        // Ticks every second for 60 s. A tick that finds the boolean "ProductListFragment" set
        // restarts the full 60 s and clears the flag. On finish the timeout is logged and, if
        // still attached, the screen goes to a new ProductListFragment (product landing) or to
        // MobileFragment.
        countDownTimer = object : CountDownTimer((1000 * 60).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if (sp.getBoolean("ProductListFragment")) {
                    countDownTimer!!.cancel()
                    countDownTimer!!.start()
                    sp.addBoolean("ProductListFragment", false)
                }
            }

            override fun onFinish() {
                EventLogger.addEvent(context!!, Event.PRODUCTS_TIMEOUT, HashMap<String, String>())
                if (getActivity() != null) {
                    if (tabConfig.optString("landing_page") == "product") {
                        (activity as MainActivity).changeFragment(ProductListFragment(), false, false, false)
                    } else {
                        (activity as MainActivity).changeFragment(MobileFragment(), false, false, false)
                    }
                }
            }
        }.start()
        // Outside product landing, offers are read first so offerKeys is filled before any card is
        // bound and can show an offer price.
        if (tabConfig.optString("landing_page") == "product") {
            doProductsLoading()
        } else {
            getOffers()
            doProductsLoading()
        }
    }

    /**
     * Puts the activity toolbar into product mode: back button and cart icon on, heading off,
     * count badge off until cartItemCheck finds cartCount above 0. It is also called again from
     * getObjectFromJson, which sets the listeners anew.
     */
    fun setupToolbar() {
        activity!!.findViewById<View>(R.id.toolbar_wrap).visibility = View.VISIBLE
        (activity as MainActivity).showBackBtn()
        activity!!.findViewById<TextView>(R.id.toolbar_heading).visibility = View.GONE
        activity!!.findViewById<RelativeLayout>(R.id.cart_card).visibility = View.VISIBLE
        activity!!.findViewById<TextView>(R.id.cart_count).visibility = View.GONE
        activity!!.findViewById<ImageView>(R.id.logo).visibility = View.VISIBLE
        hideNavigation()
        // When "initTxn" is set (and products are not the landing page), the back button shows
        // the loader and starts a 15-second timeout screen. Otherwise it restores the product
        // layout and restarts the 60-second idle timer.
        activity!!.findViewById<Button>(R.id.back_btn).setOnClickListener {
            // Both timers rebuilt here cancel or replace the previous ones, so a second tap does
            // not leave an older idle timer running.
            if (sp.getBoolean("initTxn") && tabConfig.optString("landing_page") != "product") {
                requireView().findViewById<RelativeLayout>(R.id.no_item_found).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.product_layout).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.product_loader).visibility = View.VISIBLE
                // No work per tick; only the 15 s expiry matters.
                timedOutTimer = object : CountDownTimer((1000 * 15).toLong(), 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                    }

                    // After 15 s with no change, shows the "Transaction timed out" error with
                    // error_tryagain, blurs the screen and re-enables both cart controls.
                    override fun onFinish() {
                        (activity as MainActivity).hideLogo()
                        (activity as MainActivity).hideError()
                        activity!!.findViewById<ImageView>(R.id.error_img).visibility = View.VISIBLE
                        activity!!.findViewById<Button>(R.id.error_tryagain).visibility = View.VISIBLE
                        activity!!.findViewById<LinearLayout>(R.id.product_loader).visibility = View.GONE
                        activity!!.findViewById<Button>(R.id.error_tryagain2).visibility = View.GONE
                        activity!!.findViewById<RelativeLayout>(R.id.no_item_found).visibility = View.VISIBLE
                        activity!!.findViewById<RelativeLayout>(R.id.product_layout).visibility = View.GONE
                        requireView().findViewById<RecyclerView>(R.id.productRecyclerView).visibility = View.GONE
                        activity!!.findViewById<RelativeLayout>(R.id.cart_card).isEnabled = true
                        requireView().findViewById<LinearLayout>(R.id.move_to_cart).isEnabled = true
                        activity!!.findViewById<RelativeLayout>(R.id.fullblur_effect).visibility = View.VISIBLE
                        EventLogger.addEvent(context!!, Event.CART_PAYMENT_TIMEOUT, HashMap<String, String>())
                        activity!!.findViewById<TextView>(R.id.error_text1).text = "Transaction timed out"
                        activity!!.findViewById<TextView>(R.id.error_text2).visibility = View.GONE
                        (activity as MainActivity).hideError()
                    }
                }.start()
            } else {
                // Back out of the loader into the product grid and refresh the cart bar from the
                // current totals.
                requireView().findViewById<RelativeLayout>(R.id.no_item_found).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.product_layout).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.product_loader).visibility = View.GONE
                cartItemCheck()

                // Stop any pending transaction timeout, then replace the idle timer with a fresh
                // 60 s one that works as in initVariables.
                timedOutTimer?.cancel()
                countDownTimer!!.cancel()
                countDownTimer = object : CountDownTimer((1000 * 60).toLong(), 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        if (sp.getBoolean("ProductListFragment")) {
                            countDownTimer!!.cancel()
                            countDownTimer!!.start()
                            sp.addBoolean("ProductListFragment", false)
                        }
                    }

                    override fun onFinish() {
                        EventLogger.addEvent(context!!, Event.PRODUCTS_TIMEOUT, HashMap<String, String>())
                        if (getActivity() != null) {
                            if (tabConfig.optString("landing_page") == "product") {
                                (activity as MainActivity).changeFragment(ProductListFragment(), false, false, false)
                            } else {
                                (activity as MainActivity).changeFragment(MobileFragment(), false, false, false)
                            }
                        }
                    }
                }.start()
            }
        }

        // getString is given to JSONObject unchecked; any parse failure falls back to an empty
        // config.
        try {
            this.tabConfig = JSONObject(sp.getString("tab_config"))
        } catch (e: Exception) {
            this.tabConfig = JSONObject()
        }

        // With products as the landing page there is nowhere to go back to, so the back button is
        // hidden and the logo gets a tap gesture.
        if (tabConfig.optString("landing_page") == "product") {
            activity!!.findViewById<Button>(R.id.back_btn).visibility = View.GONE
            debugclicks = 0
            activity!!.findViewById<ImageView>(R.id.logo).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Taps are counted inside a 3-second window that opens at the first tap.
                    // Example: taps at 0, 0.5, 1.0, 1.5 and 2.0 s raise debugclicks to 4 on the
                    // fifth tap and trigger; a tap after 3 s opens a new window at 0.
                    var endMillis = System.currentTimeMillis()
                    if (startMillis == 0L || endMillis - startMillis > 3000) {
                        startMillis = endMillis
                        debugclicks = 0
                    } else {
                        debugclicks++
                    }
                    // Reached once per window, since the next tap in the same window makes the
                    // count 5.
                    if (debugclicks == 4) {
                        countDownTimer?.cancel()
                        timedOutTimer?.cancel()
                        // Both timers are cancelled first so neither can replace
                        // RefillPhoneFragment once it is shown.
                        sp.addBoolean("pi_idle_check", false)
                        val toast = Toast.makeText(context, "Agent Refill mode enabled", Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
                        toast.show()
                        (activity as MainActivity).changeFragment(RefillPhoneFragment(), false, false, false)
                    }
                }
            })
        }
    }

    /**
     * A total of 0.0 shows a non-cancellable empty-cart dialog: "Ok" only hides the system bars
     * again, while "Cancel order" logs PRODUCTS_BACK_PRESSED and goes back to the landing
     * fragment. Any other total saves the selection and moves on.
     */
    private fun openCartFragment() {
        if (invoiceAmount == 0.0) {
            FancyAlertDialog.Builder(getActivity() as Activity)
                    .setTitle("Your cart is empty")
                    .setMessage("Please add some items to proceed")
                    .setNegativeBtnText("Cancel order")
                    .setPositiveBtnBackground(Color.parseColor("#3C2562"))//Don't pass R.color.colorvalue
                    .setPositiveBtnText("Ok")
                    .setNegativeBtnBackground(Color.parseColor("#FFA9A7A8"))  //Don't pass R.color.colorvalue
                    .setAnimation(Animation.POP)
                    .isCancellable(false)
                    .setIcon(R.drawable.error, Icon.Visible)
                    .setBackgroundColor(Color.parseColor("#3C2562"))  //Don't pass R.color.colorvalue
                    .OnNegativeClicked(object : FancyAlertDialogListener {
                        override fun OnClick() {
                            EventLogger.addEvent(context!!, Event.PRODUCTS_BACK_PRESSED, HashMap<String, String>())
                            if (getActivity() != null) {
                                if (tabConfig.optString("landing_page") == "product") {
                                    (activity as MainActivity).changeFragment(ProductListFragment(), false, false, false)
                                } else {
                                    (activity as MainActivity).changeFragment(MobileFragment(), false, false, false)
                                }
                            }
                        }
                    })
                    .OnPositiveClicked(object : FancyAlertDialogListener {
                        override fun OnClick() {
                            hideNavigation()
                        }
                    })
                    .build()
        } else {
            // populateJson throws JSONException on a missing field; that is swallowed, the
            // PRODUCTS_SELECTED event is then skipped, and the flow still goes on to the cart.
            try {
                populateJson()
                EventLogger.addEvent(context!!, Event.PRODUCTS_SELECTED, HashMap<String, String>())
            } catch (e: Exception) {
            }
            if (tabConfig.optString("landing_page") == "product") {
                // On the product landing page the transaction starts here directly as
                // "UnknownUser". The overlay shows a processing message until OpenCartTimer sees
                // initTxn and opens CartFragment, or gives up after 15 s.
                sp.addBoolean("initTxn", false)
                (activity as MainActivity).initTransaction("UnknownUser")
                (activity as MainActivity).showError()
                // Each lookup checks getActivity because the fragment can be detached while the
                // transaction starts.
                if (getActivity() != null) activity!!.findViewById<ImageView>(R.id.error_img)?.visibility = View.GONE
                if (getActivity() != null) activity!!.findViewById<TextView>(R.id.error_text1)?.text = "Processing your order.\nPlease wait"
                if (getActivity() != null) activity!!.findViewById<TextView>(R.id.error_text2)?.visibility = View.GONE
                if (getActivity() != null) activity!!.findViewById<Button>(R.id.error_tryagain)?.visibility = View.GONE

                // The idle timer would otherwise replace this screen while the 15-second
                // OpenCartTimer is still waiting.
                countDownTimer?.cancel()
                initTxnTimer = OpenCartTimer(this, (1000 * 15).toLong(), 1000).start()
            } else {
                (activity as MainActivity).changeFragment(CartFragment(), true, false, false)
            }
        }
    }

    /**
     * Reads offers_list into offerList and offerKeys. A malformed entry is skipped on its own; if
     * the list itself does not parse, offerList keeps its earlier content.
     */
    private fun getOffers() {
        try {
            val jArray = JSONArray(sp.getString("offers_list"))
            offerList = ArrayList<Offers>()
            for (i in 0 until jArray.length()) {
                try {
                    val obj = jArray.optJSONObject(i)
                    val offers = Offers()
                    // allowed_qty defaults to 0, and onBindViewHolder needs allowedQty above 0
                    // before it shows the offer price.
                    offers.allowedQty = obj.optInt("allowed_qty", 0)
                    offers.skuId = obj.optString("sku_id", "")
                    offers.desc = obj.optString("offer_desc", "")
                    // Without a default, org.json's optDouble gives NaN when offer_price is
                    // missing.
                    offers.price = obj.optDouble("offer_price")
                    offerList.add(offers)
                    offerKeys[offers.skuId] = offers
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Turns the current selection into preferences that doProductsLoading and the cart screens
     * read. All productKeys values are serialized through Gson and read back as JSON, so the keys
     * read below are the JSON names Gson gives ProductItem's fields. getInt and getDouble throw
     * when a field is missing, which aborts the whole save.
     */
    @Throws(JSONException::class)
    private fun populateJson() {
        val productList = ArrayList<ProductItem>()
        // HashMap order, so the saved list and skusList have no defined item order.
        for ((_, value) in productKeys) {
            productList.add(value)
        }
        val gson = Gson()
        val productString: String = gson.toJson(productList)
        productJsonArray = JSONArray(productString)

        productDetails = ProductDetails()
        skusList = ArrayList<Skus>()
        productDetails!!.orderId = sp.getString("order_id")
        productDetails!!.res = true
        productDetails!!.total_amount = invoiceAmount
        doorList = ArrayList<Int>()
        var qty: Int
        var price: Double
        for (i in 0 until productJsonArray!!.length()) {
            val obj = productJsonArray!!.optJSONObject(i)
            val skusData = Skus()
            price = obj.getDouble("selling_price")
            qty = obj.getInt("selectedQuantity")
            skusData.skuid = obj.getInt("sku_id")
            skusData.name = obj.getString("name")
            skusData.image_url = obj.getString("image")
            // Line total, e.g. 3 units at 20.0 give 60.0.
            skusData.sku_total = (qty.toDouble() * price)
            skusData.qty = qty
            skusData.unit_price = price
            skusData.door_id = obj.getInt("door_id")
            // Only doors with a selected unit are kept, once each; selections in doors 3, 1 and 3
            // give [1, 3] after the sort.
            if (skusData.qty > 0 && !doorList.contains(obj.getInt("door_id"))) doorList.add(obj.getInt("door_id"))
            if (skusData.qty > 0) skusList!!.add(skusData)
        }
        productDetails!!.skus = skusList
        doorList.sort()

        // List.toString gives text like "[1, 2, 3]", which is also a valid JSON array, so
        // doProductsLoading can parse it back with JSONArray.
        sp.addString("available_doors", doors.toString())
        sp.addString("doors_to_open", doorList.toString())
        sp.addString("calculated_price", invoiceAmount.toString())
        sp.addString("total_bill_amount", totalBill.toString())
        sp.addInt("total_count", cartCount)
        // Holds every item, selected or not, so a later restore can rebuild the whole grid with
        // its quantities.
        sp.addString("selected_product_list", productJsonArray.toString())

    }

    /**
     * A saved selected_product_list (written by populateJson) means the grid is rebuilt locally
     * with its picked quantities; when it is empty the products are fetched through ProductModel.
     */
    private fun doProductsLoading() {
        if (sp.getString("selected_product_list").isNotEmpty()) {
            (activity as MainActivity).hideError()
            requireView().findViewById<RelativeLayout>(R.id.no_item_found).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.product_loader).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.product_layout).visibility = View.VISIBLE
            // Door ids and totals come back from the text that populateJson stored.
            var availableDoors = JSONArray(sp.getString("available_doors"))
            for (i in 0 until availableDoors.length()) {
                doors.add(availableDoors.getInt(i))
            }
            invoiceAmount = sp.getString("calculated_price").toDouble()
            totalBill = sp.getString("total_bill_amount").toDouble()
            cartCount = sp.getInt("total_count")
            var jArray = JSONArray(sp.getString("selected_product_list"))
            for (i in 0 until jArray.length()) {
                val obj = jArray.optJSONObject(i)
                val item = ProductItem()
                item.name = obj.optString("name")
                item.tray_id = obj.optInt("tray_id")
                item.discount = obj.optInt("discount")
                item.door_id = obj.optInt("door_id")
                item.image = obj.optString("image")
                item.isSelected = obj.optBoolean("isSelected")
                item.mrp = obj.optDouble("mrp", 0.0)
                item.quantity = obj.optInt("quantity")
                item.selectedQuantity = obj.optInt("selectedQuantity")
                item.selling_price = obj.optDouble("selling_price", 0.0)
                item.offer_price = obj.optDouble("offer_price", 0.0)
                item.offer_desc = obj.optString("offer_desc")
                item.sku_id = obj.optInt("sku_id")
                // Items with no stock are dropped on restore, so they are in neither productKeys
                // nor zeroQuantityProducts; a door holding only such items then shows the "No
                // product available" overlay.
                if (item.quantity != 0) {
                    productKeys.put(item.tray_id.toString() + "," + item.sku_id.toString(), item)
                    products!!.add(item)
                }
            }
            // Order matters: the cart bar takes the restored totals, the door tabs need doors, and
            // the grid needs both products and doorSelected.
            cartItemCheck()
            fillDoorList()
            fillProductView(doorSelected)
        } else {
            loadProducts()
        }
    }

    /**
     * Only starts the request; the ProductPresenter overrides below handle the replies.
     */
    private fun loadProducts() {
        productModel.getMachineProducts()
    }

    /**
     * Hides the soft keyboard and puts the window into sticky immersive full screen; a missing
     * activity or view ends in the printed exception.
     */
    private fun hideNavigation() {
        try {
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view!!.windowToken, 0)
            var newUiOptions = 0
            newUiOptions = newUiOptions or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN  // hide nav bar
            newUiOptions = newUiOptions or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
            newUiOptions = newUiOptions or View.SYSTEM_UI_FLAG_FULLSCREEN
            newUiOptions = newUiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            activity!!.window.decorView.systemUiVisibility = newUiOptions
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A reply with success true goes to getObjectFromJson. A false reply passes its message, or ""
     * when none, to handleProductNotFound. Unparsable text or a missing key also ends as "", which
     * shows the connection error.
     */
    override fun updateProductList(res: String?) {
        try {
            var responseObject = JSONObject(res)
            if (responseObject.getBoolean("success")) {
                val productArray = responseObject.getJSONArray("product_list")
                getObjectFromJson(productArray)
            } else {
                val message = responseObject.optString("message")
                handleProductNotFound(message!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handleProductNotFound("")
        }
    }

    /**
     * Treated the same as an empty error message: the internet failure screen with its retry
     * button.
     */
    override fun handleNetworkError() {
        handleProductNotFound("")
    }

    /**
     * Concatenates the door ids with no separator, e.g. ["1","2","3"] becomes "123", and stores
     * the result as door_id for fillProductView's contains check. A reply that does not parse
     * stores "", under which no door counts as disabled.
     */
    @Throws(JSONException::class)
    override fun updateActiveDoors(response: String?) {
        var activeDoors = JSONArray()
        var doorIds = ""
        try {
            activeDoors = JSONArray(response)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (activeDoors != null && activeDoors!!.length() > 0) {
            for (i in 0 until activeDoors!!.length()) {
                doorIds = doorIds + activeDoors!!.getString(i)
            }
        }
        sp.addString("door_id", doorIds)
        doProductsLoading()
    }

    /**
     * Loads products without touching the stored door_id.
     */
    override fun handleActiveDoors() {
        doProductsLoading()
    }

    /**
     * Progress and alert hooks of the presenter are no-ops here; the loader layout is switched
     * directly instead.
     */
    override fun removeProgress() {}

    override fun showProgress(isCancelable: Boolean) {}

    override fun showAlertDialog(title: String, msg: String, jsonResponse: Any, isSuccess: Boolean) {}

    /**
     * Runs on the UI thread because it is also reached from presenter callbacks. An empty message
     * or "Authentication Failed" shows the connection error with error_tryagain2, which retries
     * the load on product landing or returns to MobileFragment. Any other message shows the error
     * screen without a retry; only "No product found" sets its own two lines of text.
     */
    private fun handleProductNotFound(message: String) {
        activity!!.runOnUiThread {
            if (message == "" || message.contains("Authentication Failed")) {
                (activity as MainActivity).hideLogo()
                (activity as MainActivity).hideError()
                activity!!.findViewById<ImageView>(R.id.error_img).visibility = View.VISIBLE
                activity!!.findViewById<TextView>(R.id.error_text1).text = "Failed to connect to the internet"
                activity!!.findViewById<TextView>(R.id.error_text2).visibility = View.GONE
                activity!!.findViewById<LinearLayout>(R.id.product_loader).visibility = View.GONE
                activity!!.findViewById<Button>(R.id.error_tryagain).visibility = View.GONE
                activity!!.findViewById<Button>(R.id.error_tryagain2).visibility = View.VISIBLE
                activity!!.findViewById<RelativeLayout>(R.id.no_item_found).visibility = View.VISIBLE
                activity!!.findViewById<RelativeLayout>(R.id.product_layout).visibility = View.GONE
                // Clears the logo tap gesture while this error is on screen.
                activity!!.findViewById<ImageView>(R.id.logo).setOnClickListener {}
                activity!!.findViewById<Button>(R.id.error_tryagain2).setOnClickListener {
                    requireView().findViewById<RelativeLayout>(R.id.no_item_found).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.product_loader).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.product_layout).visibility = View.GONE

                    if (tabConfig.optString("landing_page") == "product") {
                        loadProducts()
                    } else {
                        (activity as MainActivity).changeFragment(MobileFragment(),
                                false, false, true)
                    }
                }
            } else {
                (activity as MainActivity).hideLogo()
                (activity as MainActivity).hideError()
                activity!!.findViewById<ImageView>(R.id.error_img).visibility = View.VISIBLE
                activity!!.findViewById<Button>(R.id.error_tryagain).visibility = View.GONE
                activity!!.findViewById<LinearLayout>(R.id.product_loader).visibility = View.GONE
                activity!!.findViewById<Button>(R.id.error_tryagain2).visibility = View.GONE
                activity!!.findViewById<RelativeLayout>(R.id.no_item_found).visibility = View.VISIBLE
                activity!!.findViewById<RelativeLayout>(R.id.product_layout).visibility = View.GONE
                // Only this message replaces the error texts; for any other the texts already on
                // screen stay.
                if (message!!.contains("No product found")) {
                    activity!!.findViewById<TextView>(R.id.error_text1).text = "Please select\na door to see the\nproducts"
                    activity!!.findViewById<TextView>(R.id.error_text2).text = "Machine down to reload stocks!"
                }
            }
        }
    }

    /**
     * The timers keep running after the view is gone, and their onFinish code uses context!! and
     * activity, so all four are stopped here and again in onDestroy; cancelling an already stopped
     * timer does nothing.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        try {
            countDownTimer?.cancel()
            initTxnTimer?.cancel()
            errorTimer?.cancel()
            timedOutTimer?.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            countDownTimer?.cancel()
            initTxnTimer?.cancel()
            errorTimer?.cancel()
            timedOutTimer?.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun fillDoorList() {
        // The labels have the form "Door <id>". populateFrom strips "Door " to get the numeric id
        // back, so the two formats must stay in step.
        doorTextList = ArrayList(doors.size)
        // Example: doors [1, 2, 3] give "Door 1", "Door 2" and "Door 3".
        for (doorId in doors) {
            doorTextList.add("Door $doorId")
        }

        // The adapter must be built after doorTextList is filled, since its column count is read
        // from that list.
        setUpDoorAdapter()

        doorAdapter.addAll(doorTextList)
        doorAdapter.notifyDataSetChanged()
    }

    /**
     * Rebuilds every tab so the highlight and indicator move to the new doorSelected, then shows
     * that door's products.
     */
    fun selectedDoor() {
        setUpDoorAdapter()
        doorAdapter.addAll(doorTextList)
        doorAdapter.notifyDataSetChanged()
        fillProductView(doorSelected)
    }

    /**
     * One row of door tabs with one column per label. doorTextList must hold at least one label:
     * GridLayoutManager rejects a span count below 1.
     */
    private fun setUpDoorAdapter() {
        requireView().findViewById<RecyclerView>(R.id.list_doors).layoutManager =
                GridLayoutManager(context, doorTextList.size)

        doorAdapter = CommonRecyclerAdapter(context, ArrayList())
        val ids = intArrayOf(R.id.door_text,
                R.id.door_indicator)
        doorAdapter.setLayoutTextViews(R.layout.item_door_list, ids)
        doorAdapter.setPopulationListener(object : PopulationListener<String> {
            override fun onRowCreate(views: Array<View?>?) {}

            override fun itemClick(position: Int, view: View) {}

            @SuppressLint("ResourceType")
            override fun populateFrom(row: View, position: Int, obj: String, views: Array<View?>?) {
              // views[0] is the door_text label and views[1] the door_indicator. The door id is
              // parsed back from the label, e.g. "Door 2" gives 2.
              for (textPosition in views!!.indices) {
                val view = views[textPosition]!!
                val text = obj.replace("Door ", "")
                var doorId = text.replace("door ", "").toInt()
                when (textPosition) {
                    0 -> {
                        (view as TextView).text = "Door $doorId"

                        // Plain substring check on the stored list text, e.g. "[1, 2, 3]" contains
                        // "2". A door that fails the check gets no click listener, grey text and
                        // the unselected background.
                        if (sp.getString("available_doors").contains(doorId.toString())) {
                            view.setOnClickListener {
                                doorSelected = doorId
                                selectedDoor()
                            }

                        } else {
                            view.setTextColor(resources.getColor(R.color.black_4))
                            view.background =
                                    resources.getDrawable(R.drawable.button_un_selected, null)
                        }
                        Log.e("----view: ", (view.background).toString())
                    }
                    // Only the selected door shows its indicator.
                    1 -> {
                        if (doorId != doorSelected) {
                            view.visibility = View.GONE
                        } else {
                            view.visibility = View.VISIBLE
                        }
                    }
                }
                // The row of the selected door gets the selected background on its "door" layout.
                if (doorId == doorSelected) {
                    row.findViewById<LinearLayout>(R.id.door).background =
                            resources.getDrawable(R.drawable.button_selected, null)
                }
              }
            }
        })
        requireView().findViewById<RecyclerView>(R.id.list_doors).adapter = doorAdapter
    }

    /**
     * Chooses one of three states for the door: disabled door message, grid of cards (with an
     * overlay when nothing has stock), or the empty-door message.
     */
    fun fillProductView(doorId: Int) {
        if (activity != null) {
            activity!!.runOnUiThread {
                val mProductList = getProductsFromDoor(doorId)
                // The overlay is hidden first, so each branch below decides alone whether to show
                // it.
                requireView().findViewById<RelativeLayout>(R.id.fullblur_effect).visibility = View.GONE
                // "door_id" is the string built in updateActiveDoors (or by initTransaction). A door
                // whose id does not appear in it is shown as disabled even when it has stock. It is
                // empty before any transaction (product landing after setup): no door is known
                // disabled then.
                if (sp.getString("door_id").isEmpty() || sp.getString("door_id").contains(doorId.toString())) {
                    if (!mProductList.isEmpty()) {
                        requireView().findViewById<RecyclerView>(R.id.productRecyclerView).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.door_error_text).visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.fullblur_effect).visibility = View.GONE
                        // Three cards per row, with a new ProductAdapter over this door's list.
                        requireView().findViewById<RecyclerView>(R.id.productRecyclerView).layoutManager =
                                GridLayoutManager(context, 3)
                        requireView().findViewById<RecyclerView>(R.id.productRecyclerView).adapter =
                                ProductAdapter(mProductList, context!!)
                        // doorHasStock is set by getProductsFromDoor just above. 0 means the list
                        // holds only zero-quantity items, so the grid is filled but covered by the
                        // "no product" overlay.
                        if (doorHasStock == 0) {
                            requireView().findViewById<RelativeLayout>(R.id.fullblur_effect).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.error_text3).text = "No product available in door $doorId"
                        }
                    } else {
                        // Empty list, e.g. a restored door whose items all had zero stock.
                        requireView().findViewById<RecyclerView>(R.id.productRecyclerView).visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.fullblur_effect).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.error_text3).text = "No product available in door $doorId"
                    }
                } else {
                    requireView().findViewById<RecyclerView>(R.id.productRecyclerView).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.fullblur_effect).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.error_text3).text = "Door $doorId is disabled, Continue \nshopping through other doors"
                }
            }
        }
    }

    /**
     * Binds one product card per ProductItem of the shown door. Picker changes and the add button
     * go to the listener objects, which receive this adapter, the holder, the offer and the item.
     */
    inner class ProductAdapter(val items: List<ProductItem>, val context: Context) : RecyclerView.Adapter<ProductAdapter.ItemViewHolder>() {
        /**
         * Outer fragment reference for code that receives this adapter.
         */
        val fragment = this@ProductListFragment

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val rootView = LayoutInflater
                    .from(context).inflate(R.layout.item_products_card, parent, false)
            return ItemViewHolder(rootView)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        @SuppressLint("ResourceType")
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val item = items[position]
            // The card's data comes from productKeys by "tray,sku"; getValue throws
            // NoSuchElementException when the key is absent.
            val selectedProduct = productKeys.getValue(item.tray_id.toString() + "," + item.sku_id.toString())
            // An item with door_id 0 is given doorSelected + 1, e.g. 3 while door 2 is shown.
            if (selectedProduct.door_id == 0) selectedProduct.door_id = doorSelected + 1
            var offerProd: Offers? = null
            // getValue throws for a sku with no offer; that is swallowed and offerProd stays null.
            try {
                offerProd = offerKeys.getValue(selectedProduct.sku_id.toString())
            } catch (e: Exception) {
            }

            holder.product_title.text = selectedProduct!!.name

            // The offer price applies while fewer units than allowedQty are picked; with
            // allowedQty 2 the card shows the offer price at 0 or 1 picked and the selling price
            // from 2 on.
            if (offerProd != null && offerProd!!.allowedQty > 0 && selectedProduct.selectedQuantity < offerProd!!.allowedQty) {
                holder.prize.text = "${resources.getString(R.string.Rs)}" + "${df.format(offerProd!!.price)}"
            } else {
                holder.prize.text = "${resources.getString(R.string.Rs)}" + "${df.format(selectedProduct.selling_price)}"
            }

            // While the offer applies and has a real description, the card gets a green border and
            // the offer text. Otherwise the card is white and shows the item's own offer_desc, or
            // no text when that is empty; the literal text "null" counts as no description in both
            // checks.
            if (offerProd != null && selectedProduct.selectedQuantity < offerProd!!.allowedQty && offerProd!!.desc.isNotEmpty() && offerProd!!.desc != "null") {
                holder.product_card_rl.background = resources.getDrawable(R.drawable.button_border_green, null)
                holder.desc.visibility = View.VISIBLE
                holder.desc.text = offerProd!!.desc

            } else if ((offerProd != null && selectedProduct.selectedQuantity < offerProd!!.allowedQty)
                    || selectedProduct.offer_desc.isEmpty() || selectedProduct.offer_desc == "null") {
                holder.product_card_rl.setBackgroundColor(resources.getColor(R.color.white, null))
                holder.desc.visibility = View.GONE
            } else if (selectedProduct.offer_desc.isNotEmpty() && selectedProduct.offer_desc != "null") {
                holder.product_card_rl.setBackgroundColor(resources.getColor(R.color.white, null))
                holder.desc.visibility = View.VISIBLE
                holder.desc.text = selectedProduct.offer_desc
            }

            // Picker bounds run from 0 to the stock count.
            holder.units_number.min = 0
            holder.units_number.max = selectedProduct.quantity // Set the maximum to the available quantity.
            holder.units_number.value = selectedProduct.selectedQuantity // Set our default selected value. (must be within bounds).
            // Each unit added or removed moves cartCount, invoiceAmount and totalBill, restarts the
            // idle timer and refreshes the cart bar.
            holder.units_number.setValueChangedListener(ProductAdapterValueChangedListener(this, holder, offerProd, selectedProduct))
            holder.units_add.setOnClickListener(ProductAdapterClickListener(this, selectedProduct, holder, offerProd))
            // With nothing picked only the add button shows; after that the number picker replaces
            // it.
            if (selectedProduct!!.selectedQuantity == 0) {
                holder.units_add.visibility = View.VISIBLE
                holder.units_number.visibility = View.GONE
            } else {
                holder.units_add.visibility = View.GONE
                holder.units_number.visibility = View.VISIBLE
            }
            // The struck-through MRP is hidden only when it equals the selling price and no offer
            // applies; e.g. MRP 25.0 and selling price 20.0 show "25" struck through after the
            // rupee symbol.
            if (selectedProduct.mrp == selectedProduct.selling_price &&
                    (offerProd == null || selectedProduct.selectedQuantity >= offerProd!!.allowedQty)) {
                holder.mrp.visibility = View.GONE
                holder.mrp.text = "${resources.getString(R.string.Rs)}" + "${df.format(0)}"
            } else {
                holder.mrp.visibility = View.VISIBLE
                holder.mrp.text = "${resources.getString(R.string.Rs)}" + "${df.format(selectedProduct.mrp)}"
                holder.mrp.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
            }
            // The tray number is shown only when the stored "imei" text contains "RM".
            if (sp.getString("imei").contains("RM")) {
                holder.tray_id.visibility = View.VISIBLE
                holder.tray_id.text = selectedProduct!!.tray_id.toString()
            } else {
                holder.tray_id.visibility = View.GONE
            }
            // Images are cached in a file named by CommonUtil.md5 of the URL, or by the URL itself
            // when that returns "". A cached file is loaded through Picasso. Otherwise Picasso
            // loads the URL while a background copy fills the cache for later binds, and a blank
            // URL or any failure shows the dummy image.
            val contextWrapper = ContextWrapper(context)
            var fileName = CommonUtil.md5(selectedProduct.image)
            if (fileName == "")
                fileName = selectedProduct.image
            val file: File
            // Cached product images live in the app's private "productimages" directory
            val directory = contextWrapper.getDir("productimages", Context.MODE_PRIVATE)
            file = File(directory.absolutePath, fileName)
            try {
                if (file.exists()) {
                    Picasso.get().load(file).placeholder(R.drawable.image_progress_loader).error(R.drawable.dummy_product_image).into(holder.product_image)
                } else {
                    if (selectedProduct.image.trim().isNotEmpty()) {
                        Picasso.get().load(selectedProduct.image).placeholder(R.drawable.image_progress_loader).error(R.drawable.dummy_product_image).into(holder.product_image)
                        // Copies the URL stream into the cache file in 1024-byte chunks until read
                        // returns -1; both streams are closed in finally, and errors are printed
                        // only.
                        doAsync {
                            try {
                                val inputStream = URL(selectedProduct.image).openStream()
                                val outputStream = FileOutputStream(File(context.getDir("productimages", Context.MODE_PRIVATE).absolutePath, fileName))
                                var read = 0
                                try {
                                    val bytes: ByteArray = ByteArray(1024)
                                    while (read != -1) {
                                        read = inputStream.read(bytes)
                                        if (read != -1)
                                            outputStream.write(bytes, 0, read)
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                } finally {
                                    inputStream.close()
                                    outputStream.flush()
                                    outputStream.close()
                                }

                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                    } else {
                        holder.product_image.setImageDrawable(resources.getDrawable(R.drawable.dummy_product_image, null))
                    }
                }
            } catch (e: Exception) {
                holder.product_image.setImageDrawable(resources.getDrawable(R.drawable.dummy_product_image, null))
            }
            // Cards with no stock get the blur overlay.
            if (selectedProduct.quantity == 0) {
                holder.blur_effect.visibility = View.VISIBLE
            } else {
                holder.blur_effect.visibility = View.GONE
            }
            // Refreshes the cart bar and badge on every bind.
            cartItemCheck()
        }

        /**
         * Looks the views up once per holder; the !! calls fail at creation if the card layout
         * lacks an id.
         */
        inner class ItemViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
            val product_title = rootView.findViewById<TextView>(R.id.product_title)!!
            val prize = rootView.findViewById<TextView>(R.id.prize)!!
            val units_number = rootView.findViewById<NumberPicker>(R.id.units_number)!!
            val units_add = rootView.findViewById<LinearLayout>(R.id.units_add)!!
            val mrp = rootView.findViewById<TextView>(R.id.mrp)!!
            val product_image = rootView.findViewById<ImageView>(R.id.product_image)!!
            val blur_effect = rootView.findViewById<RelativeLayout>(R.id.blur_effect)!!
            val desc = rootView.findViewById<TextView>(R.id.desc)!!
            val product_card_rl = rootView.findViewById<RelativeLayout>(R.id.product_card_rl)
            val tray_id = rootView.findViewById<TextView>(R.id.tray_id)
        }
    }

    /**
     * In-stock items come first, sorted by ProductItem's natural order. Zero-quantity items for
     * the door follow, unsorted. doorHasStock becomes 1 as soon as one in-stock item matches.
     */
    private fun getProductsFromDoor(doorId: Int): List<ProductItem> {
        // doorHasStock is reset here so each call reports only the requested door.
        val mProducts = ArrayList<ProductItem>()
        doorHasStock = 0

        for (product in products!!) {
            if (product!!.door_id == doorId) {
                doorHasStock = 1
                mProducts.add(product)
            }
        }
        // Needs ProductItem to be Comparable; the zero-quantity items added next stay in list
        // order.
        mProducts.sort()

        for (product in zeroQuantityProducts!!) {
            if (product.door_id == doorId)
                mProducts.add(product)
        }
        return mProducts
    }

    /**
     * With at least one unit picked, shows the cart bar and toolbar badge; e.g. cartCount 3 and
     * invoiceAmount 57.5 give "3" with the item_amount text, the total label with "57.5", and a
     * badge of "3". With 0 both are hidden. It needs the view and activity attached.
     */
    fun cartItemCheck() {
        if (cartCount > 0) {
            requireView().findViewById<LinearLayout>(R.id.move_to_cart).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.item_count).text = cartCount.toString() + " " + resources.getString(R.string.item_amount)
            requireView().findViewById<TextView>(R.id.bill_amount).text = "${resources.getString(R.string.total)}" + " " + "${resources.getString(R.string.Rs)}" + "${df.format(invoiceAmount)}"
            activity!!.findViewById<TextView>(R.id.cart_count).visibility = View.VISIBLE
            activity!!.findViewById<TextView>(R.id.cart_count).text = cartCount.toString()
        } else {
            requireView().findViewById<LinearLayout>(R.id.move_to_cart).visibility = View.GONE
            activity!!.findViewById<TextView>(R.id.cart_count).visibility = View.GONE
        }
    }

    /**
     * Expects an array of door objects, each with door_id and a products array. products and
     * zeroQuantityProducts start empty, while doors and productKeys are appended to. An empty
     * array shows the connection error.
     */
    private fun getObjectFromJson(productArray: JSONArray) {
        try {
            if (productArray.length() == 0) {
                handleProductNotFound("")
            } else {
                products = ArrayList()
                zeroQuantityProducts = ArrayList()
                for (doorIndex in 0 until productArray.length()) {
                    val doorObject = productArray.optJSONObject(doorIndex)

                    // toString().toInt() accepts the door id as a JSON number or a numeric string;
                    // a missing door or products array aborts the whole parse into the outer
                    // catch.
                    val door_id = doorObject["door_id"].toString()!!.toInt()
                    doors.add(door_id)
                    val jArrayProducts = doorObject.getJSONArray("products")
                    for (j in 0 until jArrayProducts.length()) {
                        // A product whose tray_id or sku_id is not an integer is skipped alone; a
                        // duplicate "tray,sku" key replaces the earlier entry in productKeys while
                        // both stay in their lists.
                        try {
                            val obj = jArrayProducts.optJSONObject(j)
                            val item = ProductItem()
                            item.tray_id = obj.opt("tray_id").toString().toInt()
                            item.sku_id = obj.opt("sku_id").toString().toInt()
                            item.name = obj.optString("name")
                            item.image = obj.optString("image")
                            item.mrp = obj.optDouble("mrp", 0.0)
                            item.selling_price = obj.optDouble("selling_price", 0.0)
                            item.quantity = obj.optInt("quantity")
                            item.discount = obj.optInt("discount")
                            item.offer_price = obj.optDouble("offer_price", 0.0)
                            item.offer_desc = obj.optString("offer_desc", "")
                            item.door_id = door_id

                            if (item.quantity > 0) {
                                productKeys.put(item.tray_id.toString() + "," + item.sku_id.toString(), item)
                                products!!.add(item)
                            } else {
                                productKeys.put(item.tray_id.toString() + "," + item.sku_id.toString(), item)
                                zeroQuantityProducts!!.add(item)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                // Only items with stock count here: a reply with only empty trays goes to the "No
                // product found" screen.
                if (products!!.size != 0) {
                    // The door tabs of this list are the ones that can be selected.
                    sp.addString("available_doors", doors.toString())
                    // The toolbar and the data step touch views, so they run on the UI thread;
                    // ProductListDataRunnable is run directly inside that block, not posted.
                    activity!!.runOnUiThread {
                        setupToolbar()
                        ProductListDataRunnable(this).run()
                    }
                } else {
                    handleProductNotFound("No product found")
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            handleProductNotFound("")
        }
    }
}

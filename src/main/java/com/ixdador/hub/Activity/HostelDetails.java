/*
 * Shows one hostel's details: a slider of hostel and room images, single, double and multiple
 * sharing tabs with vacancy, fees and facilities, meals, an address that copies to the clipboard,
 * and the owner's mobile number. The role string stored under "USER" picks the mode: an admin
 * loads the hostel from stored JSON and sees the number at once; a super admin toggles the
 * hostel's status; any other user gets a button that, for a logged-in student, records an
 * interest. Both actions run a Firebase transaction, then send a push notification to the hostel's
 * notificationId, then end in finalBehave. The status path first runs updateCount on the area's
 * hostel count. enableOrDisable, roomType and the tracked network calls are shared across these
 * callbacks.
 */
package com.ixdador.hub.Activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BlurMaskFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.gson.Gson;
import com.ixdador.hub.DTO.Hostel;
import com.ixdador.hub.DTO.Interest;
import com.ixdador.hub.DTO.LocArea;
import com.ixdador.hub.DTO.Room;
import com.ixdador.hub.DTO.Student;
import com.ixdador.hub.NetworkAdditions.Data;
import com.ixdador.hub.NetworkAdditions.ResponseReturn;
import com.ixdador.hub.NetworkAdditions.SendData;
import com.ixdador.hub.NetworkAdditions.ServiceGenerator;
import com.ixdador.hub.NetworkAdditions.WebServices;
import com.ixdador.hub.R;
import com.ixdador.hub.Util.Constants;
import com.ixdador.hub.Util.FirebaseUtils;
import com.ixdador.hub.Util.NetworkUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

public class HostelDetails extends ParentActivity implements View.OnClickListener, BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener {

    /**
     * Image carousel filled once by setUp from the map built in onCreate.
     */
    SliderLayout mDemoSlider;
    ImageView image1;
    Context context;
    Button singleSharing, doubleSharing, multipleSharing, floatingActionButton;
    EditText facilities;
    /**
     * Room whose tab was last selected; onCreate and the tab listeners assign it together with
     * roomType.
     */
    Room currentRoom;
    /**
     * Comes from the "hostel" intent extra, or for an admin from the JSON stored under "hostel".
     * Every later step reads it.
     */
    Hostel hostel;
    Student student;
    ArrayList<String> list;
    TextView blurtextview;

    /**
     * Initializing ImageLoader
     */
    private ImageLoader mImageLoader = ImageLoader.getInstance();

    /**
     * Display Image Option constant fields
     */
    private DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.category_loading).
            showImageOnFail(R.drawable.category_loading).
            showImageForEmptyUri(R.drawable.category_loading).cacheInMemory(true).cacheOnDisk(true).build();

    /**
     * Image aware for image1View
     */
    ImageAware imageAware1;
    /**
     * user is the role read from preferences key "USER". roomType is the selected room's type and
     * is copied into each interest record.
     */
    String user, roomType;
    /**
     * The status value the next toggle will write: false while the hostel is enabled, true while
     * it is disabled. It is flipped only after a successful write, so inside updateCount true
     * means the hostel was just disabled.
     */
    boolean enableOrDisable = false;
    /**
     * Network Operation
     **/
    private WebServices.RegisterUser notificationService = null;
    /**
     * Notification calls still in flight, so onDestroy can cancel them. Each call removes itself
     * when it answers or fails.
     */
    private ArrayList<Call> mNetworkRequets = new ArrayList<Call>(1);

    /**
     * Blurs the hint text by drawing it through a mask filter.
     */
    void blurrTextView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Blur mask filters are not drawn on hardware-accelerated layers, so the view is
            // switched to a software layer first.
            blurtextview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The blur scales with the text size. A 42px font gives a radius of 14px.
        float radius = blurtextview.getTextSize() / 3;
        BlurMaskFilter filter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);
        blurtextview.getPaint().setMaskFilter(filter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hostel_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        blurtextview = (TextView) findViewById(R.id.blurMobileNumber);
        String temp = "Click on ";
        temp += "<b>" + "Send Interest" + "</b>  button to view Mobile Number";
        blurtextview.setText(Html.fromHtml(temp));
        context = this;

        // Non-admin roles use the Hostel passed in the intent. An admin's copy is replaced just
        // below.
        hostel = (Hostel) getIntent().getSerializableExtra("hostel");
        floatingActionButton = (Button) findViewById(R.id.fab);
        user = FirebaseUtils.getSharedPreferences(this).getString("USER", null);
        // Admins see the number directly and get no action button.
        if (user.equals(Constants.USER_ADMIN)) {
            hostel = new Gson().fromJson(Constants.getString(this, "hostel"), Hostel.class);
            floatingActionButton.setVisibility(View.GONE);
            findViewById(R.id.blurMobileNumber).setVisibility(View.GONE);
            findViewById(R.id.mobileNumber).setVisibility(View.VISIBLE);
        } else if (user.equals(Constants.USER_SUPERADMIN)) {
            findViewById(R.id.blurMobileNumber).setVisibility(View.GONE);
            findViewById(R.id.mobileNumber).setVisibility(View.VISIBLE);
            // The button label offers the opposite of the current status. An enabled hostel shows
            // "Disable Hostel" and will write false when pressed.
            if (hostel.status) {
                enableOrDisable = false;
                floatingActionButton.setText("Disable Hostel");
            } else {
                enableOrDisable = true;
                floatingActionButton.setText("Enable Hostel");
            }
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateStatusForHostel(enableOrDisable);
                }
            });
        } else {
            // The student is read from the JSON in preferences. It can be absent until login,
            // which is why onResume reads it again.
            student = new Gson().fromJson(FirebaseUtils.getSharedPreferences(this).getString("student", null), Student.class);
            floatingActionButton.setVisibility(View.VISIBLE);
            findViewById(R.id.mobileNumber).setVisibility(View.GONE);
            findViewById(R.id.blurMobileNumber).setVisibility(View.VISIBLE);
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The role is read again from preferences on every tap, and only the student
                    // role acts. A logged-in student records an interest; otherwise the login
                    // screen opens with the hostel's mobile number attached.
                    if (!FirebaseUtils.getSharedPreferences(HostelDetails.this).getString("USER", null).equals(Constants.USER_ADMIN) && FirebaseUtils.getSharedPreferences(HostelDetails.this).getString("USER", null).equals(Constants.USER_STUDENT)) {
                        if (FirebaseUtils.getSharedPreferences(HostelDetails.this).getBoolean("isLoggedIn", false)) {
                            showProgressDialog();
                            insertInterest();
                        } else {
                            Intent intent = new Intent(HostelDetails.this, LoginActivity.class);
                            intent.putExtra("isFromHostelDetails", true);
                            intent.putExtra("hostelMobileNo", hostel.mobileNo);
                            startActivity(intent);
                        }
                    }
                }
            });
        }


        getSupportActionBar().setTitle(hostel.hostelName);

        mDemoSlider = (SliderLayout) findViewById(R.id.slider);
        // Slider keys are running indices as strings. Hostel images come first, then each added
        // room's image. For example, 2 hostel URLs plus added single and multiple rooms give keys
        // "0","1" (hostel), "2" (single) and "3" (multiple).
        HashMap<String, String> file_maps = new HashMap<String, String>();
        int i = 0;
        if (hostel.imageurls != null)
            for (String url : hostel.imageurls) {
                file_maps.put(i + "", url);
                i++;
            }
        if (hostel.singleRoom != null && hostel.singleRoom.isAdded == true) {
            file_maps.put(i + "", hostel.singleRoom.roomImageUrl);
            i++;
        }
        if (hostel.doubleRoom != null && hostel.doubleRoom.isAdded == true) {
            file_maps.put(i + "", hostel.doubleRoom.roomImageUrl);
            i++;
        }
        if (hostel.multipleRoom != null && hostel.multipleRoom.isAdded == true) {
            file_maps.put(i + "", hostel.multipleRoom.roomImageUrl);
            i++;
        }
        setUp(file_maps);

        image1 = (ImageView) findViewById(R.id.image1);

        imageAware1 = new ImageViewAware(image1, false);

        singleSharing = (Button) findViewById(R.id.singleSharing);
        doubleSharing = (Button) findViewById(R.id.doubleSharing);
        multipleSharing = (Button) findViewById(R.id.multipleSharing);
        facilities = (EditText) findViewById(R.id.facilities);
        TextView description = (TextView) findViewById(R.id.description);
        description.setText(hostel.description);

        // First default pick: the first non-null room in the order multiple, double, single gets
        // the highlighted text colour. If there is no room at all, the sharing area is replaced by
        // the not-available view.
        if (hostel.multipleRoom != null) {
            currentRoom = hostel.multipleRoom;
            roomType = hostel.multipleRoom.roomType;
            multipleSharing.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        } else if (hostel.doubleRoom != null) {
            currentRoom = hostel.doubleRoom;
            roomType = hostel.doubleRoom.roomType;
            doubleSharing.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        } else if (hostel.singleRoom != null) {
            currentRoom = hostel.singleRoom;
            roomType = hostel.singleRoom.roomType;
            singleSharing.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        } else {
            viewGone(findViewById(R.id.sharingLay));
            viewVisibile(findViewById(R.id.notAvailable));

        }

        // Each tab listener marks its own button selected and the other two unselected. It then
        // shows that room's data, or the not-available view when the hostel has no such room.
        singleSharing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                singleSharing.setBackground(context.getResources().getDrawable(R.drawable.ic_selected_button));
                doubleSharing.setBackground(context.getResources().getDrawable(R.drawable.ic_not_selected_button));
                multipleSharing.setBackground(context.getResources().getDrawable(R.drawable.ic_not_selected_button));
                singleSharing.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                doubleSharing.setTextColor(context.getResources().getColor(R.color.colorAccent));
                multipleSharing.setTextColor(context.getResources().getColor(R.color.colorAccent));
                if (hostel.singleRoom != null) {
                    currentRoom = hostel.singleRoom;
                    roomType = hostel.singleRoom.roomType;
                    // updateView may still hide the sharing area if this room exists but isAdded
                    // is false.
                    updateView(hostel.singleRoom);
                    viewVisibile(findViewById(R.id.sharingLay));
                    viewGone(findViewById(R.id.notAvailable));
                } else {
                    viewGone(findViewById(R.id.sharingLay));
                    viewVisibile(findViewById(R.id.notAvailable));
                }

            }
        });

        doubleSharing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                singleSharing.setBackground(context.getResources().getDrawable(R.drawable.ic_not_selected_button));
                doubleSharing.setBackground(context.getResources().getDrawable(R.drawable.ic_selected_button));
                multipleSharing.setBackground(context.getResources().getDrawable(R.drawable.ic_not_selected_button));
                singleSharing.setTextColor(context.getResources().getColor(R.color.colorAccent));
                doubleSharing.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                multipleSharing.setTextColor(context.getResources().getColor(R.color.colorAccent));

                if (hostel.doubleRoom != null) {
                    viewGone(findViewById(R.id.notAvailable));
                    viewVisibile(findViewById(R.id.sharingLay));
                    currentRoom = hostel.doubleRoom;
                    roomType = hostel.doubleRoom.roomType;
                    updateView(hostel.doubleRoom);
                } else {
                    viewGone(findViewById(R.id.sharingLay));
                    viewVisibile(findViewById(R.id.notAvailable));

                }

            }
        });

        multipleSharing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                singleSharing.setBackground(context.getResources().getDrawable(R.drawable.ic_not_selected_button));
                doubleSharing.setBackground(context.getResources().getDrawable(R.drawable.ic_not_selected_button));
                multipleSharing.setBackground(context.getResources().getDrawable(R.drawable.ic_selected_button));
                singleSharing.setTextColor(context.getResources().getColor(R.color.colorAccent));
                doubleSharing.setTextColor(context.getResources().getColor(R.color.colorAccent));
                multipleSharing.setTextColor(context.getResources().getColor(R.color.colorPrimary));

                if (hostel.multipleRoom != null) {
                    viewGone(findViewById(R.id.notAvailable));
                    viewVisibile(findViewById(R.id.sharingLay));
                    currentRoom = hostel.multipleRoom;
                    roomType = hostel.multipleRoom.roomType;
                    updateView(hostel.multipleRoom);
                } else {
                    viewGone(findViewById(R.id.sharingLay));
                    viewVisibile(findViewById(R.id.notAvailable));

                }

            }
        });
        // These three checks run in order and each overwrites the last. The last room with isAdded
        // true wins, so a multiple room beats a double, and a double beats a single. Example: with
        // single and double added and multiple null, both blocks run and double ends selected.
        if (hostel.singleRoom != null && hostel.singleRoom.isAdded == true) {
            currentRoom = hostel.singleRoom;
            roomType = hostel.singleRoom.roomType;
            singleSharing.setBackground(context.getResources().getDrawable(R.drawable.ic_selected_button));
            doubleSharing.setBackground(context.getResources().getDrawable(R.drawable.ic_not_selected_button));
            multipleSharing.setBackground(context.getResources().getDrawable(R.drawable.ic_not_selected_button));
            updateView(hostel.singleRoom);
        }
        if (hostel.doubleRoom != null && hostel.doubleRoom.isAdded == true) {
            currentRoom = hostel.doubleRoom;
            roomType = hostel.doubleRoom.roomType;
            singleSharing.setBackground(context.getResources().getDrawable(R.drawable.ic_not_selected_button));
            doubleSharing.setBackground(context.getResources().getDrawable(R.drawable.ic_selected_button));
            multipleSharing.setBackground(context.getResources().getDrawable(R.drawable.ic_not_selected_button));
            updateView(hostel.doubleRoom);
        }
        if (hostel.multipleRoom != null && hostel.multipleRoom.isAdded == true) {
            currentRoom = hostel.multipleRoom;
            roomType = hostel.multipleRoom.roomType;
            singleSharing.setBackground(context.getResources().getDrawable(R.drawable.ic_not_selected_button));
            doubleSharing.setBackground(context.getResources().getDrawable(R.drawable.ic_not_selected_button));
            multipleSharing.setBackground(context.getResources().getDrawable(R.drawable.ic_selected_button));
            updateView(hostel.multipleRoom);
        }


        ((EditText) findViewById(R.id.dinner)).setText(hostel.dinner);
        ((EditText) findViewById(R.id.lunch)).setText(hostel.lunch);
        ((EditText) findViewById(R.id.breatfast)).setText(hostel.breakfast);
        ((TextView) findViewById(R.id.mobileNumber)).setText(hostel.mobileNo);
        ((TextView) findViewById(R.id.address)).setText(hostel.address);
        ((TextView) findViewById(R.id.address)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap copies the plain address text to the system clipboard under the label
                // "Address Copied".
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Address Copied", hostel.address);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Address Copied", Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.viewHostelOnMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The whole serializable hostel is passed to the map screen.
                Intent intent = new Intent(HostelDetails.this, ViewHostelOnMap.class);
                intent.putExtra("hostel", hostel);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each resume, so a student saved to preferences while another screen was on
        // top is the one insertInterest uses.
        student = new Gson().fromJson(FirebaseUtils.getSharedPreferences(this).getString("student", null), Student.class);
    }

    /**
     * Turns each key-to-URL entry into a slide whose caption is the key. The same key is also
     * stored as the bundle's "extra" value. Slides advance every 4000 ms.
     */
    void setUp(HashMap<String, String> file_maps) {

        for (String name : file_maps.keySet()) {
            TextSliderView textSliderView = new TextSliderView(this);
            textSliderView
                    .description(name)
                    .image(file_maps.get(name))
                    .setScaleType(BaseSliderView.ScaleType.Fit)
                    .setOnSliderClickListener(this);

            //add your extra information
            textSliderView.bundle(new Bundle());
            textSliderView.getBundle()
                    .putString("extra", name);

            mDemoSlider.addSlider(textSliderView);
        }
        mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Background2Foreground);
        mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Top);
        mDemoSlider.setCustomAnimation(new DescriptionAnimation());
        mDemoSlider.setDuration(4000);
        mDemoSlider.addOnPageChangeListener(this);
    }

    /**
     * Fills the vacancy, fees and facilities fields from the room, or shows the not-available view
     * when the room is not added. The image goes through ImageLoader with the loading drawable for
     * loading, failure and empty URLs.
     */
    void updateView(Room room) {
        if (room.isAdded) {
            viewVisibile(findViewById(R.id.sharingLay));
            viewGone(findViewById(R.id.notAvailable));
            mImageLoader.displayImage(room.roomImageUrl, imageAware1, mImageOptions);
            ((EditText) findViewById(R.id.vacancy)).setText(room.vacancy + "");
            ((EditText) findViewById(R.id.vacancy)).setSelection((room.vacancy + "").length());
            ((EditText) findViewById(R.id.monthlyFees)).setText(room.monthlyFees + "");
            ((EditText) findViewById(R.id.monthlyFees)).setSelection((room.monthlyFees + "").length());
            // An empty or null facilities list empties the field. Commas get a following space for
            // display.
            if (room.facilities != null && room.facilities.size() > 0) {
                facilities.setText(arrayListToCommaSeperated(room.facilities).replace(",", ", "));
            } else facilities.setText("");
        } else {
            viewGone(findViewById(R.id.sharingLay));
            viewVisibile(findViewById(R.id.notAvailable));
        }
    }

    /**
     * The slider and page callbacks satisfy the implemented interfaces and take no action.
     */
    @Override
    public void onSliderClick(BaseSliderView slider) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Stores one interest record under a new push key and then notifies the hostel owner. The
     * number is revealed only after that notification call ends, or at once with no network.
     */
    private void insertInterest() {
        showProgressDialog();
        // Each interest gets a fresh push key under "interest", so repeated taps create separate
        // records instead of overwriting one.
        DatabaseReference mDatabase = FirebaseUtils.getDatabase().getReference().child("interest");
        final DatabaseReference db_ref = mDatabase.push();
        final Interest interest = new Interest();
        // ServerValue.TIMESTAMP is a placeholder that the database replaces with its own time on
        // write.
        interest.timestamp = ServerValue.TIMESTAMP;
        interest.studentName = student.name;
        interest.studentMobileNo = student.mobileNo;
        interest.roomType = roomType;
        interest.hostelMobileNo = hostel.mobileNo;
        interest.hostelName = hostel.hostelName;
        // The transaction writes the record unconditionally. It is used here for its completion
        // callback, which tells this screen whether the write succeeded.
        db_ref.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                mutableData.setValue(interest);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                // On a failed write the number stays hidden and the button stays, so the student
                // can retry.
                if (databaseError != null) {
                    dismissProgressDialog();
                    Log.d("Msg", databaseError.toString());
                    // DISPLAY MESSAGE
                    Toast.makeText(getApplicationContext(), "Something went Wrong !!! Retry ", Toast.LENGTH_LONG).show();
                } else {
                    // The notification goes only to the hostel's own notificationId, as a
                    // one-element registration_ids array, marked for the admin user type.
                    list = new ArrayList<String>();
                    list.add(hostel.notificationId);
                    String[] arr = list.toArray(new String[list.size()]);
                    SendData sendData = new SendData();
                    Data data = new Data();
                    data.message = hostel.mobileNo + " New Interest Received by " + student.name;
                    data.title = "Hostel Hub";
                    data.userType = Constants.USER_ADMIN;
                    sendData.data = data;
                    sendData.registration_ids = arr;
                    sendNotification(sendData, true);
                }

            }
        });
    }

    void call() {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        Uri number = Uri.parse("tel:" + hostel.mobileNo);
        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
        startActivity(callIntent);
    }

    void updateStatusForHostel(final boolean statusToBeUpdated) {
        showProgressDialog();
        // Hostels are keyed by mobile number, and only their "status" child is written.
        FirebaseUtils.getDatabase().getReference().child("hostels").child(hostel.mobileNo).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                mutableData.child("status").setValue(statusToBeUpdated);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean b, DataSnapshot dataSnapshot) {
                dismissProgressDialog();
                // On failure enableOrDisable is left as it was, so pressing again retries the same
                // value.
                if (error != null) {
                    System.out.println("could not establish onDisconnect event:" + error.getMessage());
                    Toast.makeText(context, "Something went Wrong !!! Retry ", Toast.LENGTH_LONG).show();
                } else {
                    list = new ArrayList<String>();
                    list.add(hostel.notificationId);
                    String[] arr = list.toArray(new String[list.size()]);
                    SendData sendData = new SendData();
                    Data data = new Data();
                    // The message is chosen before the flip. A true value means the write just
                    // enabled the hostel.
                    if (enableOrDisable)
                        data.message = hostel.mobileNo + " Your hostel is activated successfully";
                    else
                        data.message = hostel.mobileNo + " Your hostel is deactivated, please Contact Us";
                    data.title = "Hostel Hub";
                    data.userType = Constants.USER_ADMIN;
                    sendData.data = data;
                    sendData.registration_ids = arr;
                    // After the flip the flag and the label again describe the next toggle. For
                    // example, after disabling, the flag is true and the label reads "Enable
                    // Hostel".
                    enableOrDisable = !enableOrDisable;
                    if (enableOrDisable)
                        floatingActionButton.setText("Enable Hostel");
                    else
                        floatingActionButton.setText("Disable Hostel");
                    // Passing false routes a successful reply to updateCount rather than straight
                    // to finalBehave.
                    sendNotification(sendData, false);
                    Toast.makeText(context, " Status Updated !", Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    /**
     * The Boolean picks what follows a successful reply: finalBehave on the interest path,
     * updateCount on the status path. With no network nothing is sent; the interest path still
     * reveals the number and the status path does not update the count.
     */
    private void sendNotification(SendData sendData, final boolean callFinalBehave) {
        if (NetworkUtil.isNetworkAvailable(this)) {
            if (notificationService == null) {
                // The service is built once on first use and reused for later sends.
                notificationService = ServiceGenerator.createService(WebServices.RegisterUser.class, this);
            }
            Call<ResponseReturn> call = notificationService.registerUser(sendData);
            // The call is tracked before enqueueing, so onDestroy can cancel it even before a
            // reply arrives.
            mNetworkRequets.add(call);
            call.enqueue(new retrofit2.Callback<ResponseReturn>() {
                @Override
                public void onResponse(Call<ResponseReturn> call, Response<ResponseReturn> response) {
                    mNetworkRequets.remove(call);

                    boolean success = response.isSuccess();
                    // A reply with a non-success HTTP code still reveals the number on the interest
                    // path, as a failed send does; on the status path the count is not updated.
                    if (success) {
                        ResponseReturn resultWrapper = response.body();
                        if (resultWrapper.success > 0) {

                        }
                        if (callFinalBehave) {
                            finalBehave();
                        } else updateCount();

                    } else if (callFinalBehave) {
                        finalBehave();
                    }
                }

                @Override
                public void onFailure(Call<ResponseReturn> call, Throwable t) {
                    mNetworkRequets.remove(call);
                    // A failed send still reveals the number on the interest path, unless onDestroy
                    // cancelled it. On the status path the area count is not updated.
                    if (callFinalBehave && !call.isCanceled()) {
                        finalBehave();
                    }
                }
            });
        } else if (callFinalBehave) {
            finalBehave();
        }
    }

    /**
     * Ends both flows: it dismisses the progress dialog and reveals the real number, which then
     * opens the dialer on tap. For a student it also hides the action button and shows an
     * indefinite "Interest Sent" snackbar with a "Call Hostel" action. Other roles get no
     * snackbar.
     */
    void finalBehave() {
        dismissProgressDialog();
        if (user.equals(Constants.USER_STUDENT)) {
            floatingActionButton.setVisibility(View.GONE);
        }
        findViewById(R.id.blurMobileNumber).setVisibility(View.GONE);
        findViewById(R.id.mobileNumber).setVisibility(View.VISIBLE);
        findViewById(R.id.mobileNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call();
            }
        });
        Snackbar snackbar = Snackbar
                .make(floatingActionButton, "Interest Sent", Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(getResources().getColor(R.color.colorPrimary))
                .setAction("Call Hostel", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        call();
                    }
                });
        if (user.equals(Constants.USER_STUDENT)) {
            snackbar.show();
        }
    }

    void updateCount() {
        showProgressDialog();
        // The transaction runs on "enabled_areas/<area>", and doTransaction may run more than once
        // with fresh data. The count is therefore always recomputed from the value it is handed.
        FirebaseUtils.getDatabase().getReference().child("enabled_areas").child(hostel.area).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // With an existing record, a disable (flag true) lowers the count but never below
                // 0, and an enable raises it. Examples: 3 becomes 2 after a disable, 0 stays 0,
                // and 3 becomes 4 after an enable.
                int count = 0;

                LocArea locArea = mutableData.getValue(LocArea.class);
                if (locArea != null) {
                    count = locArea.count;
                    if (enableOrDisable) {
                        if (count > 0)
                            count--;
                    } else count++;
                    locArea.count = count;
                } else {
                    // With no record yet only an enable counts the hostel.
                    if (!enableOrDisable)
                        count++;
                    // A new record is made with the area and city taken from the hostel. It gets a
                    // count of 1 after an enable or 0 after a disable.
                    locArea = new LocArea();
                    locArea.areaName = hostel.area;
                    locArea.count = count;
                    locArea.cityName = hostel.city;
                }
                mutableData.setValue(locArea);

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean b, DataSnapshot dataSnapshot) {
                dismissProgressDialog();
                // A failed count update is only logged, and finalBehave is not reached.
                if (error != null) {
                    System.out.println("could not establish onDisconnect event:" + error.getMessage());
                } else {
                    Toast.makeText(context, "Count updated", Toast.LENGTH_SHORT).show();
                    finalBehave();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Notification calls still in flight are cancelled, so their replies do not act on this
        // closed screen.
        for (Call call : mNetworkRequets) call.cancel();
    }

    /**
     * Every button has its own listener set in onCreate. This activity-level handler takes no
     * action.
     */
    @Override
    public void onClick(View v) {

    }

}

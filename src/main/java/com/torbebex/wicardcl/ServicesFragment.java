/*
 * Lists up to 50 maintenance services from the CanbusPanel data and offers an inline form to add,
 * edit or delete them. Each service is due at an absolute km value and a day value on the panel's
 * counter, and the list is sorted by how soon each falls due. onViewCreated binds a fixed pool of
 * 50 row views; only when the panel's activeMode is nonzero does it wire the form buttons and call
 * showServices, otherwise showEmptyList shows names without distances. Every change edits the
 * panel's parallel serviceKm, serviceDays and serviceNames arrays in place, then calls
 * saveServices and checkTimeouts and rebuilds the list. The list and the edit form share one
 * screen area, switched by visibility.
 */
package com.torbebex.wicardcl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class ServicesFragment  extends Fragment {
    Activity activity;
    CanbusPanel serviceData;
    View rootView;
    public TextView editNumber;
    public EditText subjectInput;
    public EditText daysInput;
    public EditText distanceInput;
    public Button addButton;
    public Button cancelButton;
    public LinearLayout itemsLayout;
    public LinearLayout editLayout;
    public Button deleteButton;
    public Button saveButton;
    /**
     * Parallel arrays with one slot per display row, 0 to 49, filled in onViewCreated. Slot i
     * shows the i-th service in sorted order, not the i-th stored service.
     */
    LinearLayout[] rows;
    TextView[] rankViews;
    TextView[] numberViews;
    TextView[] subjectViews;
    TextView[] distanceViews;
    TextView[] daysViews;
    Button[] editButtons;
    /**
     * Keeps the activity for resource, package-name and toast lookups, and the panel whose service
     * arrays this screen reads and edits.
     */
    public ServicesFragment(Activity mainActivity,SharedPreferences sharedPrefs_,SharedPreferences.Editor sharedPrefsEditor_,CanbusPanel sData_) {
        activity = mainActivity;
        serviceData = sData_;
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_scrolling_services, container, false);
    }
    /**
     * Rebuilds the visible list. It computes each service's remaining km and days relative to a
     * base km value and the panel's day counter, orders the services by urgency, fills rows 0 to
     * serviceCount-1 and hides the rest.
     */
    public void showServices(){
        try {
            int prevKmDis;
            int prevDayDis;
            int prevDis;
            // When activeMode is not positive, the base and the counter are derived from the first
            // service so it shows as 2000 km and 30 days away. This assignment overwrites the
            // panel's counter field.
            int baseKm = serviceData.serviceKm[0] - 2000;
            if (serviceData.activeMode > 0) {
                baseKm = serviceData.odometer / 1000;
            } else
                serviceData.counter = serviceData.serviceDays[0] - 30;
            int[] serviceIndexes = new int[50];
            int servCount = 0;
            for (int si = 0; si < 50; si++) {
                if (si == serviceData.serviceCount)
                    break;
                int kmDis = serviceData.serviceKm[si] - baseKm;
                // Days are weighted by 10 so they compare against km: one day left counts like 10
                // km. For example, 500 km and 30 days left gives kmDis 500, dayDis 300 and minDis
                // 300.
                int dayDis = (serviceData.serviceDays[si] - serviceData.counter) * 10;
                int minDis = (kmDis < dayDis)?kmDis:dayDis;
                // Insertion sort: the new index goes at the end, then moves up past each earlier
                // entry that is less urgent and stops at the first that is not. This keeps
                // serviceIndexes[0..servCount] ordered with the soonest-due service first.
                serviceIndexes[servCount] = si;
                //sort serviceIndexes according to current dis+ amount
                for (int ci = servCount - 1; ci >= 0; ci--) {
                    prevKmDis = serviceData.serviceKm[serviceIndexes[ci]] - baseKm;
                    prevDayDis = (serviceData.serviceDays[serviceIndexes[ci]] - serviceData.counter) * 10;
                    prevDis = (prevKmDis < prevDayDis)?prevKmDis:prevDayDis;
                    // An entry moves ahead if its smaller remaining value is lower, or if one of
                    // its two values ties with the earlier entry's and the other is lower.
                    if  ((kmDis==prevKmDis && dayDis<prevDayDis)||(dayDis==prevDayDis && kmDis<prevKmDis)||minDis<prevDis){
                        serviceIndexes[ci+1] = serviceIndexes[ci];//move
                        serviceIndexes[ci ] = si;
                    }
                    else break;
                }
                servCount++;
            }
            int si;
            // si outlives this loop so the hiding loop below starts at the first unused row, which
            // is serviceCount when fewer than 50 services exist.
            for (si = 0; si < 50; si++) {
                if (si == serviceData.serviceCount) break;
                int kmDis = serviceData.serviceKm[serviceIndexes[si]] - baseKm;
                // Unlike the sort key, the day count shown here is not multiplied by 10.
                int dayDis = serviceData.serviceDays[serviceIndexes[si]] - serviceData.counter;
                rankViews[si].setText(""+(si + 1));
                numberViews[si].setText(""+(serviceIndexes[si] + 1));
                subjectViews[si].setText(serviceData.serviceNames[serviceIndexes[si]]);
                distanceViews[si].setText(kmDis + " Km");
                daysViews[si].setText(dayDis+" Days");
                rows[si].setVisibility(View.VISIBLE);
                // A service turns red as soon as either its km or its day allowance has run out,
                // even if the other has not.
                if (kmDis <=0 || dayDis<=0){
                    rankViews[si].setTextColor(0xffff8888);
                    subjectViews[si].setTextColor(0xffff8888);
                    distanceViews[si].setTextColor(0xffff8888);
                    daysViews[si].setTextColor(0xffff8888);
                }else{
                    rankViews[si].setTextColor(0xffffffff);
                    subjectViews[si].setTextColor(0xffffffff);
                    distanceViews[si].setTextColor(0xffffffff);
                    daysViews[si].setTextColor(0xffffffff);
                }
                // Copied into finals so each edit button's listener keeps its own row's values.
                // The form is filled with the remaining km and days, which the save handler adds
                // back onto the current odometer and counter.
                final int number = serviceIndexes[si]+1;
                final String subject = serviceData.serviceNames[serviceIndexes[si]];
                editButtons[si].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editNumber.setText("" + number);
                        subjectInput.setText(subject);
                        distanceInput.setText(""+kmDis);
                        daysInput.setText(""+dayDis);
                        itemsLayout.setVisibility(View.GONE);
                        editLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
            //hide remaining
            for(int ri=si;ri<50;ri++){
                rows[ri].setVisibility(View.GONE);
            }
        }catch(Exception e){
            logError("pser:"+e.toString());
        }

    }
    /**
     * Fallback list for activeMode zero. It shows each stored service in storage order, with
     * dashes for distance and days, and wires no edit buttons. Rows beyond serviceCount keep
     * whatever visibility the layout gives them.
     */
    public void showEmptyList(){
        try {
            for(int i=0;i<serviceData.serviceCount;i++){
                rankViews[i].setText(""+(i + 1));
                numberViews[i].setText(""+(i + 1));
                subjectViews[i].setText(serviceData.serviceNames[i]);
                distanceViews[i].setText("- Km");
                daysViews[i].setText("- Days");
                rows[i].setVisibility(View.VISIBLE);
            }
        }catch(Exception e){
            logError("pser:"+e.toString());
        }
    }
    public void logError(String message){
        LicenseUtil.logMessage(message);
    }
    public void showToast(String message){
        Toast.makeText(this.activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
        try {
            addButton = (Button)rootView.findViewById(R.id.btn_menu2_services_add);
            cancelButton = (Button)rootView.findViewById(R.id.btn_menu2_services_edit_cancel);
            itemsLayout = (LinearLayout)rootView.findViewById(R.id.con_menu2_services_items);
            editLayout = (LinearLayout)rootView.findViewById(R.id.con_menu2_services_edit);
            deleteButton = (Button)rootView.findViewById(R.id.btn_menu2_services_edit_delete);
            saveButton = (Button)rootView.findViewById(R.id.btn_menu2_services_edit_save);
            editNumber =(TextView)rootView.findViewById(R.id.tv_menu2_service_editnum);
            subjectInput = (EditText) rootView.findViewById(R.id.etv_menu2_services_edit_subject);
            distanceInput = (EditText) rootView.findViewById(R.id.etv_menu2_services_edit_dis);
            daysInput = (EditText) rootView.findViewById(R.id.etv_menu2_services_edit_days);
            // Every column has a numbered copy per row, looked up by a name built from column and
            // row; for example, row 3's subject view is tv_menu2_services_2_3.
            rows = new LinearLayout[50];
            rankViews = new TextView[50];
            numberViews = new TextView[50];
            subjectViews = new TextView[50];
            distanceViews = new TextView[50];
            daysViews = new TextView[50];
            editButtons = new Button[50];
            int si=0;
            for (si = 0; si < 50; si++) {
                int resID = rootView.getResources().getIdentifier("line_menu2_services_" + si, "id", this.activity.getPackageName());
                rows[si] = rootView.findViewById(resID);
                resID = rootView.getResources().getIdentifier("tv_menu2_services_0_" + si, "id", this.activity.getPackageName());
                rankViews[si] = rootView.findViewById(resID);
                resID = rootView.getResources().getIdentifier("tv_menu2_services_1_" + si, "id", this.activity.getPackageName());
                numberViews[si] = rootView.findViewById(resID);
                resID = rootView.getResources().getIdentifier("tv_menu2_services_2_" + si, "id", this.activity.getPackageName());
                subjectViews[si] = rootView.findViewById(resID);
                resID = rootView.getResources().getIdentifier("tv_menu2_services_3_" + si, "id", this.activity.getPackageName());
                distanceViews[si] = rootView.findViewById(resID);
                resID = rootView.getResources().getIdentifier("tv_menu2_services_4_" + si, "id", this.activity.getPackageName());
                daysViews[si] = rootView.findViewById(resID);
                resID = rootView.getResources().getIdentifier("btn_menu2_services_edit_" + si, "id", this.activity.getPackageName());
                editButtons[si] = rootView.findViewById(resID);
            }
            if (serviceData.activeMode != 0) {
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the form for a new entry numbered one past the last, so the save
                        // handler appends it. Once 50 services exist, it shows a toast instead.
                        if (serviceData.serviceCount < 50) {
                            editNumber.setText("" + (serviceData.serviceCount + 1));
                            subjectInput.setText("");
                            daysInput.setText("");
                            distanceInput.setText("");
                            itemsLayout.setVisibility(View.GONE);
                            editLayout.setVisibility(View.VISIBLE);
                        } else
                            showToast(activity.getResources().getString(R.string.maxser));
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        itemsLayout.setVisibility(View.VISIBLE);
                        editLayout.setVisibility(View.GONE);
                    }
                });
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The form's number is 1-based. Converting it to an index and shifting
                        // every later service down one slot removes that service. A number equal
                        // to serviceCount, meaning an unsaved new entry, deletes nothing and only
                        // closes the form. For example, with 4 services, deleting number 2 copies
                        // slots 2 and 3 into slots 1 and 2 (0-based) and leaves a count of 3.
                        int number = Integer.parseInt((String) editNumber.getText()) - 1;
                        if (number < serviceData.serviceCount) {
                            serviceData.serviceCount--;
                            for (int i = number; i < serviceData.serviceCount; i++) {
                                serviceData.serviceKm[i] = serviceData.serviceKm[i + 1];
                                serviceData.serviceDays[i] = serviceData.serviceDays[i + 1];
                                serviceData.serviceNames[i] = serviceData.serviceNames[i + 1];
                            }
                        }
                        editLayout.setVisibility(View.GONE);
                        // The arrays are persisted and the panel's timeout check runs before the
                        // list is rebuilt from the updated data.
                        serviceData.saveServices();
                        serviceData.checkTimeouts();
                        showServices();
                        itemsLayout.setVisibility(View.VISIBLE);
                    }
                });
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The form holds remaining amounts, which become absolute due points by
                        // adding the current odometer in km and the current day counter. For
                        // example, an odometer of 12345678 gives 12345 km, so an entry of 500
                        // stores 12845.
                        int kmAmount = serviceData.odometer / 1000;
                        int inputKm;
                        int inputDays;
                        try {
                            inputKm = Integer.parseInt(distanceInput.getText().toString());
                            inputDays = Integer.parseInt(daysInput.getText().toString());
                        } catch (NumberFormatException e) {
                            return;
                        }
                        //save
                        int number = Integer.parseInt((String) editNumber.getText()) - 1;
                        serviceData.serviceKm[number] = kmAmount + inputKm;
                        serviceData.serviceDays[number] = serviceData.counter + inputDays;
                        serviceData.serviceNames[number] = subjectInput.getText().toString();
                        // Saving the entry numbered one past the last appends it and grows the
                        // count; saving any lower number overwrites that service in place.
                        if(serviceData.serviceCount==number && number<50)
                            serviceData.serviceCount++;
                        editLayout.setVisibility(View.GONE);
                        serviceData.saveServices();
                        serviceData.checkTimeouts();
                        showServices();
                        itemsLayout.setVisibility(View.VISIBLE);
                    }
                });
                // Initial fill; the same rebuild runs after every save or delete.
                showServices();
            }else {
                showEmptyList();
            }
        }catch(Exception e) {
            logError("err" + e.toString());
        }
    }
}

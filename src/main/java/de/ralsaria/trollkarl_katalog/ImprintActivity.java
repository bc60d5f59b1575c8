/*
 * Screen that shows one of two sets of contact details from string resources, the ones ending in
 * _d or in _a, and lets the user switch between them. Tapping the phone, email or website line
 * hands off to the dialer, a mail app or a browser. A single boolean flag records which set is
 * current, and the phone and email handlers read it to pick matching resource strings.
 */
package de.ralsaria.trollkarl_katalog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ImprintActivity extends AppCompatActivity {

    Button bt_close, bt_toggle;
    TextView tv_name, tv_street, tv_place, tv_phone, tv_fax, tv_email, tv_website;
    /**
     * True means the _d strings are the current set; it starts true and flips on each toggle tap.
     */
    Boolean imprint_germany = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imprint);
        initViews();
        // The views must be found first, because the listeners are attached to those fields.
        addFunctionalities();
    }

    private void initViews() {
        bt_close = findViewById(R.id.bt_imprint_close);
        bt_toggle = findViewById(R.id.bt_imprint_button);
        tv_name = findViewById(R.id.tv_imprint_name);
        tv_street = findViewById(R.id.tv_imprint_street);
        tv_place = findViewById(R.id.tv_imprint_place);
        tv_phone = findViewById(R.id.tv_imprint_phonenumber);
        tv_fax = findViewById(R.id.tv_imprint_faxnumber);
        tv_email = findViewById(R.id.tv_imprint_emailadress);
        tv_website = findViewById(R.id.tv_imprint_website);
    }

    private void addFunctionalities(){

        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bt_toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the _d set is current, the tap switches the texts to the _a set, and the
                // other way round.
                if(imprint_germany){
                    bt_toggle.setText(R.string.i_button_a);
                    tv_name.setText(R.string.i_name_a);
                    tv_street.setText(R.string.i_street_a);
                    tv_place.setText(R.string.i_place_a);
                    tv_phone.setText(R.string.i_phonenumber_a);
                    tv_fax.setText(R.string.i_faxnumber_a);
                    tv_email.setText(R.string.i_emailadress_a);
                }else{
                    // The website line is not part of either set and stays the same after a
                    // toggle.
                    bt_toggle.setText(R.string.i_button_d);
                    tv_name.setText(R.string.i_name_d);
                    tv_street.setText(R.string.i_street_d);
                    tv_place.setText(R.string.i_place_d);
                    tv_phone.setText(R.string.i_phonenumber_d);
                    tv_fax.setText(R.string.i_faxnumber_d);
                    tv_email.setText(R.string.i_emailadress_d);
                }
                // The flag is flipped only after the texts change, so it always names the set now
                // on screen.
                imprint_germany = !imprint_germany;
            }
        });

        tv_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number comes from the string resource that matches the flag, not from the
                // TextView text.
                String phoneNumber = (imprint_germany)? getString(R.string.i_phonenumber_d): getString(R.string.i_phonenumber_a);
                // ACTION_DIAL only opens the dialer with the number filled in and places no call
                // itself.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(intent);
            }
        });

        tv_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailAdress = (imprint_germany)? getString(R.string.i_emailadress_d): getString(R.string.i_emailadress_a);
                // A mailto URI with ACTION_SENDTO limits handlers to apps that accept email
                // addresses.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAdress, null));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, "");
                // The chooser, titled with the send_mail string, lets the user pick the mail app
                // every time.
                startActivity(Intent.createChooser(intent, getString(R.string.send_mail)));
            }
        });

        tv_website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fixed address is opened whichever contact set is showing.
                Uri webpage = Uri.parse("http://www.catalog-vendor.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            }
        });
    }
}

/*
 * Empty AppCompat activity; the reset screen's back paths start it.
 */
package com.fenvinix.medicalmobile.viewcontroller;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {
}

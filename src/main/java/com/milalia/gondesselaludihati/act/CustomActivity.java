/*
 * Abstract base class that every screen here extends to get AppCompatActivity behaviour.
 */
package com.milalia.gondesselaludihati.act;

import androidx.appcompat.app.AppCompatActivity;

public abstract class CustomActivity extends AppCompatActivity {
}

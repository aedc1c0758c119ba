/*
 * Lets the user pick the app language from a fixed list and apply it. setupContent builds and
 * name-sorts the list, then marks the entry whose id matches the stored LANGUAGE_ID; the dialog
 * from showLanguagePopup changes the chosen entry, and submit stores it, calls setLocale and
 * returns to OptionsActivity. selectedLanguageName holds a language's code and
 * selectedLanguageCode its id, and the two preference keys are filled to match.
 */
package com.obdarix.pos.teatime.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.adapters.LanguageAdapter;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.config.DisplayConfig;
import com.obdarix.pos.teatime.model.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PreferencesActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout rootLayout;
    private LinearLayout languageLayout;
    private TextView languageView, submitView;
    private String selectedLanguageCode = "", selectedLanguageName = "";
    /**
     * Position of the chosen language in the sorted list; it stays 0 when the stored id matches no
     * entry, and the dialog adapter receives it.
     */
    private int selectedIndex = 0;
    private ArrayList<Language> languages;

    /**
     * Rebuilds the list from scratch with two entries, all unselected; it must run after languages
     * has been created.
     */
    private void loadLanguages() {
        languages.clear();

        Language language = new Language();
        language.id = "1";
        language.code = "en";
        language.name = "English";
        language.selected = false;

        languages.add(language);

        Language language2 = new Language();
        language2.id = "2";
        language2.code = "hi";
        language2.name = "Hindi";
        language2.selected = false;

        languages.add(language2);

    }

    public void showLanguagePopup(final ArrayList<Language> countrys) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_language);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // A third of the screen width from DisplayConfig, for example 360 px on a screen 1080 px
        // wide.
        lp.width = DisplayConfig.screenWidth / 3;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        // Neither back nor an outside tap closes the dialog, so only the close button or picking a
        // language dismisses it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout llClose = (LinearLayout) dialog.findViewById(R.id.llClose);
        ListView lvLanguage = (ListView) dialog.findViewById(R.id.lvLanguage);

        final LanguageAdapter adapter = new LanguageAdapter(PreferencesActivity.this, countrys, selectedIndex);
        lvLanguage.setAdapter(adapter);


        llClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        lvLanguage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Only the in-memory selection changes here; nothing is stored until submit.
                selectedLanguageName = countrys.get(position).code;
                selectedLanguageCode = countrys.get(position).id;
                selectedIndex = position;

                // Exactly one entry ends up selected, the tapped one, and the adapter is handed
                // the list again so it redraws the marks.
                for (int i = 0; i < countrys.size(); i++) {
                    if (i == position)
                        countrys.get(i).selected = true;
                    else
                        countrys.get(i).selected = false;
                }

                adapter.setLanguages(countrys);
                languageView.setText(countrys.get(position).name + "");
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void setupContent() {
        headerLayout.setVisibility(View.GONE);
        headerArrowLayout.setVisibility(View.VISIBLE);

        arrowTitleView.setText(getResources().getString(R.string.text_language));
        setDrawerEnabled(false);
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.activity_prefrences, null);

        languageLayout = (LinearLayout) rootLayout.findViewById(R.id.llSelectLanguage);
        languageView = (TextView) rootLayout.findViewById(R.id.tvLanguage);
        submitView = (TextView) rootLayout.findViewById(R.id.tvSubmit);

        languages = new ArrayList<>();
        loadLanguages();

        // Starts from the stored values, so a submit without opening the dialog writes them back
        // unchanged.
        selectedLanguageName = pref.getString(Preferences.LANGUAGE_CODE, "");
        selectedLanguageCode = pref.getString(Preferences.LANGUAGE_ID, "");

        // Sorting by name before matching makes selectedIndex a position in sorted order; English
        // sorts before Hindi since 'E' comes before 'H'.
        Collections.sort(languages, new LanguageComparator());
        for (int i = 0; i < languages.size(); i++) {
            if (languages.get(i).id.equalsIgnoreCase(selectedLanguageCode)) {
                selectedIndex = i;
                selectedLanguageName = languages.get(i).code;
                languageView.setText(languages.get(i).name);
                languages.get(i).selected = true;
            } else
                languages.get(i).selected = false;
        }

        languageLayout.setOnClickListener(this);
        submitView.setOnClickListener(this);

        baseMiddleLayout.addView(rootLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBack:
                finish();
                break;
            case R.id.llSelectLanguage:
                showLanguagePopup(languages);
                break;
            case R.id.tvSubmit:
                // Empty when no language was stored and none has been picked, in which case a
                // toast asks for a choice.
                if (selectedLanguageName.equalsIgnoreCase(""))
                    Toast.makeText(PreferencesActivity.this, getResources().getString(R.string.text_SelectLan), Toast.LENGTH_SHORT).show();
                else {
                    pref.putString(Preferences.LANGUAGE_ID, selectedLanguageCode);
                    pref.putString(Preferences.LANGUAGE_CODE, selectedLanguageName);
                    setLocale(selectedLanguageName);
                    Intent intent = new Intent(PreferencesActivity.this, OptionsActivity.class);
                    // With CLEAR_TOP, the activities above an OptionsActivity already in the task
                    // are finished instead of a second copy being stacked on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                break;
        }
    }

    /**
     * Replaces the default back behaviour: super is not called, so back leads to OptionsActivity
     * with the same CLEAR_TOP rule and saves nothing.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(PreferencesActivity.this, OptionsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Raw Comparator that casts both arguments to Language and orders them by name,
     * case-sensitively through String.compareTo.
     */
    class LanguageComparator implements Comparator {
        public int compareLanguages(Language member1,
                                    Language member2) {
            return member1.name.compareTo(member2.name);
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            Language member1 = (Language) obj1;
            Language member2 = (Language) obj2;
            return compareLanguages(member1, member2);
        }
    }
}

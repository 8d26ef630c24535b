/*
 * Fullscreen activity that collects a name and an 18-character ID number, checks their format
 * locally and stores them. InitControls builds the window and binds views by resource name;
 * onCreate then wires the confirm button, and the close button just finishes. An entry that passes
 * is saved as name@@number under CardNumber in the CardNumber preferences, and the activity
 * finishes. A failed check only shows a toast.
 */
package com.bradedex.demand;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

/**
 * 实名认证Activity
 */
public class IdCardAcrivity extends Activity {
    private EditText Name;
    private EditText CardNumber = null;
    private Button Confirm = null;
    private ImageView Close = null;
    /**
     * Matches one or more characters in the range 4E00–9FA5, so a name with Latin letters, digits
     * or a middle dot fails.
     */
    private String reg = "[\\u4e00-\\u9fa5]+";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InitControls();
        Confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String ScardNumber = CardNumber.getText().toString();
                // Only ASCII spaces are removed from the name; the ID number is used exactly as
                // typed.
                String SName = Name.getText().toString().replaceAll(" ", "");
                // Subtracting the length without X counts the uppercase X characters. The number
                // must be exactly 18 characters with at most one X: 17 digits plus X passes this
                // check, two X characters do not. Other characters are not checked to be digits.
                if (ScardNumber.length() - ScardNumber.replaceAll("X", "").length() <= 1 && !"".equals(ScardNumber) && ScardNumber.length() == 18) {
                    // A single X anywhere but the end is rejected; a lowercase x is not counted,
                    // so it passes both checks.
                    if (ScardNumber.length() - ScardNumber.replaceAll("X", "").length() == 1 && !ScardNumber.endsWith("X")) {
                        Toast.makeText(IdCardAcrivity.this, "请输入正确的身份证号码", Toast.LENGTH_LONG).show();
                    } else {
                        if (SName.matches(reg) && !"".equals(SName)) {
                            Toast.makeText(IdCardAcrivity.this, "实名认证成功", Toast.LENGTH_LONG).show();
                            // The two parts are joined with @@ so they can be split apart later;
                            // the name regex keeps @ out of the name.
                            SaveCardNumber(SName + "@@" + ScardNumber);
                        } else {
                            Toast.makeText(IdCardAcrivity.this, "请输入正确的姓名", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(IdCardAcrivity.this, "请输入正确的身份证号码", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * 初始化控件
     */
    private void InitControls() {
        // Called before setContentView, as requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;

        setContentView(getRes("id_card_layout", "layout"));
        RelativeLayout parent = (RelativeLayout) this.findViewById(getRes("Card_Parent", "id"));

        if (w > h) {
            // Panel width depends on orientation: on a 1920x1080 landscape screen, 1920/3 = 640
            // (integer division) times 1.5 gives 960 px; a 1080-wide portrait screen gives 360
            // times 2.5 = 900 px.
            parent.setLayoutParams(new LinearLayout.LayoutParams((int) ((w / 3) * 1.5), LinearLayout.LayoutParams.FILL_PARENT));
        } else {
            parent.setLayoutParams(new LinearLayout.LayoutParams((int) ((w / 3) * 2.5), LinearLayout.LayoutParams.FILL_PARENT));
        }

        // Touches outside the window do not close it; only the Close view or a successful save
        // finishes it.
        setFinishOnTouchOutside(false);

        Name = (EditText) findViewById(getRes("Name_Edit", "id"));
        CardNumber = (EditText) findViewById(getRes("CardNumber", "id"));
        Confirm = (Button) findViewById(getRes("Confirm", "id"));
        Close = (ImageView) findViewById(getRes("Close", "id"));

        Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * 保存卡号
     */
    private void SaveCardNumber(String CardNumber) {
        SharedPreferences sp = getSharedPreferences("CardNumber", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("CardNumber", CardNumber);
        // commit writes synchronously before finish, so the value is stored by the time the
        // activity closes.
        edit.commit();
        finish();
    }

    /**
     * 通过资源名获取资源ID
     */
    private int getRes(String name, String type) {
        Resources resources = getResources();
        // Looking resources up by name avoids generated R ids; getIdentifier returns 0 when the
        // name does not exist.
        return resources.getIdentifier(name, type, getPackageName());
    }
}

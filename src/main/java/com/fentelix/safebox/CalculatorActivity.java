/*
 * A four-operation calculator that also serves as the password gate. Every text change is passed
 * to Util.checkPassword; a match opens the albums and finishes, or in preview mode only shows a
 * notice. Button presses append their label to the display. Equals runs replaceOperators, then
 * transform, then the recursive analytic, which evaluates each split through BigDecimal in
 * calculate. A '~' left in the result is shown as '-'.
 */
package com.fentelix.safebox;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.math.BigDecimal;

public class CalculatorActivity extends AppCompatActivity {
    EditText edit;
    boolean isPreview = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("四则运算计算器");
        }

        // Set by the caller through the "preview" extra; it stops a matching password from opening
        // the albums.
        isPreview = getIntent().getBooleanExtra("preview", false);

        getWindow().setNavigationBarColor(getColor(R.color.colorMainBg));

        edit = findViewById(R.id.cal_edit);
        edit.addTextChangedListener(mTextWatcher);
    }

    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (Util.checkPassword(CalculatorActivity.this, s.toString())) {
                Util.hideInput(CalculatorActivity.this);

                if (isPreview) {
                    new AlertDialog.Builder(CalculatorActivity.this)
                            .setTitle("预览").setMessage("您输入了启动密码，实际使用中将会进入相册界面，此预览不再进行下一步.")
                            .setPositiveButton(R.string.ok, null).show();
                } else {
                    Util.startAlbums(CalculatorActivity.this);
                    finish();
                }
            }
        }
    };

    /**
     * Layout click handler shared by every key. Clean empties the display, equals replaces the
     * expression with its value, and any other key appends its own label text.
     */
    public void input(View view) {
        int id = view.getId();

        if (id != R.id.cal_btn_equal && id != R.id.cal_btn_clean) {
            Button button = findViewById(id);
            String btnTxt = button.getText().toString();
            edit.setText(String.format("%s%s", edit.getText().toString(), btnTxt));
        } else {
            if (id == R.id.cal_btn_clean) {
                edit.setText("");
            } else if (id == R.id.cal_btn_equal) {
                String str = edit.getText().toString();
                str = replaceOperators(str);
                str = transform(str);
                String result = analytic(str);
                edit.setText(result.replace("~", "-"));
            }
        }
    }

    /**
     * Evaluates recursively. It returns "" on any exception, for example an unmatched '(' that
     * leaves last at -1 and makes substring throw.
     */
    public String analytic(String s) {
        try {
            if (s.contains("(")) {
                //找出第一个左括号
                int first = s.indexOf("(");
                // sum counts nested '(' after the first one, so the matching ')' is the first one
                // met with sum at 0. In "2*(3+(1+1))" the inner ')' brings sum back to 0 and the
                // final one closes the group.
                int last = -1;
                int n = first+1; //避免一开始遇到右括号
                int sum = 0;
                for (; n < s.length(); n++) {
                    if (s.charAt(n) == '(') {
                        sum++;
                    }

                    if (s.charAt(n) == ')') {
                        Log.d("calc", "i = " + n);

                        //找到最后一个右括号
                        if (sum == 0) {
                            last = n;
                            break;
                        } else //避免嵌套括号结束符错位
                            sum--;
                    }
                }
                String front = s.substring(0, first); //左括号前的字符串
                String back = s.substring(last + 1, s.length()); //右括号后的字符串
                String betw = s.substring(first + 1, last); //括号里的字符串
                // The group's value is spliced back with '~' for its minus signs, so that a negative
                // value after an operator stays one operand.
                return analytic(front + analytic(betw).replace("-", "~") + back);
            } else {
                // Splitting at the last + or - evaluates the lowest precedence last and keeps
                // left-to-right order. For "8-3-2" the front is "8-3" (5) and the back is "2",
                // giving 3.
                if (s.lastIndexOf("+") != -1 || s.lastIndexOf("-") != -1) {
                    String front, back;
                    if (s.lastIndexOf("+") > s.lastIndexOf("-")) {
                        // For a sign right after * or /, the sign moves onto the front operand and
                        // the * or / becomes the operator. For "2*+3" the front is "+2" (2), the
                        // back is "3" and the operator is "*", giving 6.
                        if (s.lastIndexOf("+") > 1 && (s.charAt(s.lastIndexOf("+") - 1) == '*' || s.charAt(s.lastIndexOf("+") - 1) == '/')) {
                            front = "+" + s.substring(0, s.lastIndexOf("+") - 1);
                            back = s.substring(s.lastIndexOf("+") + 1);

                            return calculate(analytic(front), analytic(back),
                                    s.substring(s.lastIndexOf("+") - 1, s.lastIndexOf("+")));
                        } else {
                            front = s.substring(0, s.lastIndexOf("+"));
                            back = s.substring(s.lastIndexOf("+") + 1);

                            if (front.equals("")) {
                                return analytic(back);
                            } else
                                return calculate(analytic(front), analytic(back), "+");
                        }
                    } else {
                        if (s.lastIndexOf("-") > 1 && (s.charAt(s.lastIndexOf("-") - 1) == '*' || s.charAt(s.lastIndexOf("-") - 1) == '/')) {
                            front = "-" + s.substring(0, s.lastIndexOf("-") - 1);
                            back = s.substring(s.lastIndexOf("-") + 1);

                            return calculate(analytic(front), analytic(back),
                                    s.substring(s.lastIndexOf("-") - 1, s.lastIndexOf("-")));
                        } else {
                            front = s.substring(0, s.lastIndexOf("-"));
                            back = s.substring(s.lastIndexOf("-") + 1);
                            // A leading minus with nothing before it is computed as 0 minus the
                            // back part.
                            if (front.equals(""))
                                front = "0";
                            return calculate(analytic(front), analytic(back), "-");
                        }
                    }
                } else if (s.lastIndexOf("*") != -1 || s.lastIndexOf("/") != -1) {
                    String front, back;
                    // The later of the last * and last / is split first, keeping left-to-right
                    // order. For "8/4*2" the front "8/4" gives 2, and 2*2 gives 4.
                    if (s.lastIndexOf("*") > s.lastIndexOf("/")) {
                        front = s.substring(0, s.lastIndexOf("*"));
                        back = s.substring(s.lastIndexOf("*") + 1, s.length());
                        return calculate(analytic(front), analytic(back), "*");
                    } else {
                        front = s.substring(0, s.lastIndexOf("/"));
                        back = s.substring(s.lastIndexOf("/") + 1, s.length());
                        return calculate(analytic(front), analytic(back), "/");
                    }
                }
            }
        } catch (Exception e) {
            Log.d("calc", "运算出错");
            return ("");
        }
        // No operator is left, so s is a single number string.
        return s;
    }

    public String calculate(String left, String right, String operator) {
        // '~' marks a unary minus (set by transform, and by analytic in a bracket's value) so that
        // analytic does not split on it. It becomes '-' again here so BigDecimal can parse values
        // like "~3" or "1E~3".
        String a = left.replace("~","-");
        String b = right.replace("~","-");
        BigDecimal bigA = new BigDecimal(a);
        BigDecimal bigB = new BigDecimal(b);
        // 使用BigDecimal避免引入浮点数字运算时的精度问题
        BigDecimal c;
        switch (operator) {
            case "*":
                c = bigA.multiply(bigB);
                return c.toString();
            case "/":
                // A divisor whose text is "0" gets a toast and falls to the final return of "".
                if(right.equals("0")) {
                    Toast.makeText(this,"被除数不能为0",Toast.LENGTH_SHORT).show();
                    break;
                }
                // Quotients are rounded half-up to 10 decimal places. The plain string always
                // holds a point, so trimming zeros never eats integer digits: 1/4 gives
                // "0.2500000000" and then "0.25", while 6/3 gives "2.0000000000" and then "2".
                int point = 10;
                c = bigA.divide(bigB,point,BigDecimal.ROUND_HALF_UP);
                String str = c.toPlainString();
                int n = str.length();
                //清除小数点后面的0
                while((str.charAt(n-1)=='0')) {
                    n--;
                }
                //去除小数点
                if(str.charAt(n-1)=='.')
                    return str.substring(0,n-1);
                else
                    return str.substring(0, n);
            case "+":
                c = bigA.add(bigB);
                return c.toString();
            case "-":
                c = bigA.subtract(bigB);
                return c.toString();
        }
        return "";
    }

    /**
     * Maps the full-width plus and minus and the × and ÷ button symbols to the ASCII operators
     * that analytic splits on.
     */
    private static String replaceOperators(String before) {
        String after = before.replace("＋", "+");
        after = after.replace("－", "-");
        after = after.replace("×", "*");
        after = after.replace("÷", "/");
        return after;
    }

    /**
     * A '-' at the start or after +, -, *, /, '(' or an exponent E/e is unary and becomes '~'. For
     * example, "3*-2" becomes "3*~2".
     */
    private static String transform(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '-') {
                if (i == 0) {
                    chars[i] = '~';
                } else {
                    char c = chars[i - 1];
                    if (c == '+' || c == '-' || c == '*' || c == '/' || c == '(' || c == 'E' || c == 'e') {
                        chars[i] = '~';
                    }
                }
            }
        }

        // A leading unary minus is written as a subtraction from 0, so "~5+1" becomes "0-5+1",
        // which evaluates to -4.
        if (chars.length > 0 && chars[0] == '~') {
            chars[0] = '-';
            return "0" + new String(chars);
        } else
            return new String(chars);
    }
}

/*
 * Debug item running SQL typed into a dialog prefilled from the clipboard; the text is split on
 * ';', each part runs through DBHelper, and numbered results are copied to the clipboard and
 * shown.
 */
package net.fentalio.framework.utils;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;

import net.fentalio.framework.ActivityTracker;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.exception.LogEx;

class ExecuteSqlMenu implements Runnable
{
    @Override
    @NonNull
    public String toString()
    {
        return "执行SQL";
    }

    public void run()
    {
        final EditText lInput = new EditText(ActivityTracker.requireActivity());//请输入SQL
        lInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        lInput.setSelectAllOnFocus(true);
        lInput.setHeight(400);
        // Removes every "[]" from the clipboard text before it is shown.
        lInput.setText(Utils.getClipText().replace("[]", ""));
        new AlertDialog.Builder(ActivityTracker.requireActivity())
                .setTitle("请输入SQL")
                .setView(lInput)
                .setNegativeButton("取消", null)
                .setPositiveButton("执行", (dialog, which) -> {
                    try {
                        String[] lSqlArr = TextUtils.fastSplit(';',lInput.getText().toString());
                        StringBuilder lResultSB = new StringBuilder();
                        for (int i = 0; i < lSqlArr.length; i++)
                        {
                            String lRowList = JsonUtils.toJson(DBHelper.getRowListByArgs(DBHelper.getCursor(lSqlArr[i])));
                            // Each block is the 1-based statement number, DBHelper's change count,
                            // a tab and the rows as JSON; for "select 1;select 2" that gives
                            // blocks starting "1:" and "2:", each ended by a blank line.
                            lResultSB.append(i+1).append(':').append(DBHelper.getCountChanges()).append('\t').append(lRowList).append("\n\n");
                        }
                        Utils.copy2Clip(lResultSB.toString());
                        MessageUtils.showOkMessageBox(ActivityTracker.requireActivity(), "执行结果已复制到剪贴板", lResultSB.toString());
                    }catch (Exception ex){
                        LogEx.e("执行结果异常",ex);
                        MessageUtils.showOkMessageBox(ActivityTracker.requireActivity(), "执行结果异常", ex.toString());
                    }
                }).show();
    }
}

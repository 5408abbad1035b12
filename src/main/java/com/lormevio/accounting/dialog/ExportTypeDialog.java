/*
 * Bottom dialog with one wheel of three export choices. OK reports the wheel position to
 * ExportTypeListener, and both buttons dismiss.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.WheelView;

import java.util.ArrayList;
import java.util.List;

public class ExportTypeDialog extends BottomDialog implements View.OnClickListener {

    private ExportTypeListener listener;
    private final WheelView typeWheel;

    public ExportTypeDialog(Context context, ExportTypeListener listener) {
        super(context);
        setContentView(R.layout.dialog_export_type);
        this.listener = listener;
        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        typeWheel = (WheelView) findViewById(R.id.wheel_export);

        // The order here fixes the type values: the entries are positions 0, 1 and 2 in the order
        // added, as read by setSelectedType and the listener.
        List<String> types = new ArrayList<>();
        types.add("导出所有数据");
        types.add("选择导出账本");
        types.add("选择导出资产账户");
        typeWheel.setWheelData(types);
    }

    /**
     * type is a wheel position from 0 to 2 matching the list order above.
     */
    public void setSelectedType(int type) {
        typeWheel.setCurrentPos(type);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                dismiss();
                break;
            case R.id.btn_ok:
                if (listener != null) {
                    // Reports the raw wheel position, so the listener gets the same numbering
                    // setSelectedType takes.
                    listener.onExportTypeSelected(typeWheel.getCurrentPos());
                }
                dismiss();
                break;
        }
    }

    public interface ExportTypeListener {
        void onExportTypeSelected(int type);
    }

}

/*
 * Click handler that walks every item in a direct thread's A06 list. For each _38P item with a
 * non-null AJY(), it builds parameters with _3xC.A00. Items whose A0T is EXPIRING_MEDIA go to
 * _2ya.customShit and all others go to _2ya.A03 with the item id. A done toast follows.
 */
package me.tellano;

import X._1bw;
import X._2Z5;
import X._2ya;
import X._38P;
import X._38U;
import X._3xC;

import android.view.View;
import android.widget.Toast;

import me.tellano.main.InstaXtreme;
import me.tellano.main.StartApp;

public class MarkAllClick implements View.OnClickListener {

    private _1bw direct;

    public MarkAllClick(_1bw direct) {
        this.direct = direct;
    }

    @Override
    public void onClick(View view) {
        // Returns quietly, without the toast, if any link in the chain is missing.
        if (direct == null || direct.A01 == null || direct.A01.A07 == null) {
            return;
        }
        for (Object item : direct.A01.A07.A06) {
            if (item instanceof _38P && ((_38P) item).AJY() != null) {
                _2Z5 params = _3xC.A00((_38U) item);

                // The enum is matched by its name string.
                if ("EXPIRING_MEDIA".equals(params.A0T.name())) {
                    _2ya.customShit(direct.A01.A07.A0K, ((_38P) item).AJY(), params);
                } else {
                    String itemId = ((_38P) item).AJY().A00;

                    // InstaXtreme.shouldMark is true only for the duration of this A03 call and is
                    // cleared right after.
                    InstaXtreme.shouldMark = true;
                    _2ya.A03(direct.A01.A07.A0K, itemId, params.A0h, params.A0o);
                    InstaXtreme.shouldMark = false;
                }
            }
        }

        Toast.makeText(StartApp.ctx, InstaXtreme.getStringEz("done"), Toast.LENGTH_SHORT).show();
    }
}

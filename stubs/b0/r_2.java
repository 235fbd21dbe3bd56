/*
 * Stand-in for the Play services client library: the telemetry data sent to the service, here one
 * code, parcelable so that it can cross a binder.
 */
package b0;

import android.os.Parcel;
import android.os.Parcelable;

public class r_2 implements Parcelable {
    public final int a;

    public r_2(int code) {
        this.a = code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel destino, int flags) {
        destino.writeInt(a);
    }

    public static final Parcelable.Creator<r_2> CREATOR = new Parcelable.Creator<r_2>() {
        @Override
        public r_2 createFromParcel(Parcel origem) {
            return new r_2(origem.readInt());
        }

        @Override
        public r_2[] newArray(int tamanho) {
            return new r_2[tamanho];
        }
    };
}

/*
 * Groups tiles under an inherited id and parcels the id followed by the tiles as a typed list.
 */
package com.quaravex.android.app.music.models.view;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TileGroupViewModel extends IdViewModel {

    /**
     * Initialised eagerly so that getTileCount and the parcel constructor can use the list at
     * once. setTiles replaces it, and a null list would make getTileCount throw.
     */
    private ArrayList<TileViewModel> tiles = new ArrayList<>();

    public static final Parcelable.Creator<TileGroupViewModel> CREATOR = new Parcelable.Creator<TileGroupViewModel>() {
        public TileGroupViewModel createFromParcel(Parcel parcel) {
            return new TileGroupViewModel(parcel);
        }

        public TileGroupViewModel[] newArray(int size) {
            return new TileGroupViewModel[size];
        }
    };

    public TileGroupViewModel() {
        // public default constructor
    }

    private TileGroupViewModel(Parcel in) {
        readFromParcel(in);
    }

    public int getTileCount () {
        return tiles.size();
    }

    public ArrayList<TileViewModel> getTiles () {
        return this.tiles;
    }

    @Override
    public void readFromParcel(Parcel in) {
        id = in.readLong();
        // readTypedList refills the existing list in place through the tile CREATOR, which is why
        // the field must already be non-null here.
        in.readTypedList(tiles, TileViewModel.CREATOR);
    }

    public void setTiles (ArrayList<TileViewModel> tiles) {
        this.tiles = tiles;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeTypedList(tiles);
    }

}

/*
 * Binds seven views from the shop page layout to the fields of a ShopFragment and clears them
 * again. inject looks each id up through the given finder on the source object, throws if any view
 * is missing, and casts it to the field's type. reset sets the same seven fields back to null.
 * inject needs an inflated layout, so it can only run after the fragment's view exists.
 */
package ch.quaronex.qoqa;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import ch.quaronex.qoqa.helpers.ObservableScrollView;

/**
 * Classe générée, ne pas modifier !
 */
public class ShopFragment$$ViewInjector {
    /**
     * Each lookup stops at the first missing view with an IllegalStateException, so fields bound
     * before the missing one stay set while the later ones keep their old values. A view of the
     * wrong class fails at the cast with a ClassCastException instead.
     */
    public static void inject(ButterKnife.Finder finder, final ch.quaronex.qoqa.ShopFragment target, Object source) {
        View view;
        view = finder.findById(source, R.id.productImage);
        // A null result means the id is not in the source's hierarchy. Because the field is
        // required, this throws rather than leaving the field null.
        if (view == null) {
            throw new IllegalStateException("Required view with id '2131558494' for field 'mProductImage' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mProductImage = (ImageView) view;
        view = finder.findById(source, R.id.productImageBack);
        if (view == null) {
            throw new IllegalStateException("Required view with id '2131558493' for field 'mProductImageBack' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mProductImageBack = (ImageView) view;
        view = finder.findById(source, R.id.stockRestant);
        if (view == null) {
            throw new IllegalStateException("Required view with id '2131558520' for field 'mStockRestant' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mStockRestant = (ProgressBar) view;
        view = finder.findById(source, R.id.textStockRestant);
        if (view == null) {
            throw new IllegalStateException("Required view with id '2131558521' for field 'mTextStockRestant' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mTextStockRestant = (TextView) view;
        view = finder.findById(source, R.id.tempsRestant);
        if (view == null) {
            throw new IllegalStateException("Required view with id '2131558502' for field 'mTempsRestant' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mTempsRestant = (TextView) view;
        view = finder.findById(source, R.id.scrollviewshop);
        if (view == null) {
            throw new IllegalStateException("Required view with id '2131558490' for field 'mScrollView' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mScrollView = (ObservableScrollView) view;
        view = finder.findById(source, R.id.layoutProductImage);
        if (view == null) {
            throw new IllegalStateException("Required view with id '2131558492' for field 'mLayoutImageProduct' was not found. If this view is optional add '@Optional' annotation.");
        }
        target.mLayoutImageProduct = (RelativeLayout) view;
    }

    /**
     * Only the seven bound fields are cleared; nothing else in the target is touched. Any view
     * used through these fields after reset will be null.
     */
    public static void reset(ch.quaronex.qoqa.ShopFragment target) {
        target.mProductImage = null;
        target.mProductImageBack = null;
        target.mStockRestant = null;
        target.mTextStockRestant = null;
        target.mTempsRestant = null;
        target.mScrollView = null;
        target.mLayoutImageProduct = null;
    }
}

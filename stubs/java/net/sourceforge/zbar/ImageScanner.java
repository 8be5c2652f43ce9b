/*
 * Stand-in for ZBar's ImageScanner (net.sourceforge.zbar). It decodes the luminance plane of a
 * Y800 image with zxing (every format zxing reads, several codes per frame), as ZBar does with
 * symbol config 0 (all types).
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.List;

public class ImageScanner {

    private final GenericMultipleBarcodeReader reader =
            new GenericMultipleBarcodeReader(new MultiFormatReader());
    private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

    /**
     * Accepted for ZBar compatibility. The densities only thin out ZBar's own scan lines; zxing
     * always reads the whole frame, so they change nothing here.
     */
    public void setConfig(int symbol, int config, int value) {
    }

    /**
     * Decodes the image and returns how many symbols were found; getResults() then lists them.
     */
    public int scanImage(Image image) {
        List<Symbol> found = new ArrayList<Symbol>();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data,
                image.width, image.height, 0, 0, image.width, image.height, false);
        try {
            for (Result result : reader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)))) {
                found.add(new Symbol(result.getText()));
            }
        } catch (NotFoundException e) {
            // No code in this frame.
        }
        results = new SymbolSet(found);
        return found.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}

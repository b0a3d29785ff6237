/*
 * Builds a full-screen native transport page: a fixed header, a Google map filling the space above
 * a draggable bottom sheet, and sheet rows built from a JSON model. Host code pushes state in
 * through render, position and lifecycle. The page sends user actions back as JSON objects through
 * the action consumer, each tagged with kind, id and session. render rebuilds rows only when their
 * JSON changes, then passes the map part to updateMap, which redraws polylines and station markers
 * and refits the camera. Layout is done by hand: onLayout places the header, sheet, map and
 * floating buttons from sheetY and the current snap stop, while the inner Sheet class turns drags
 * into a settle on expanded, half or peek. A main-looper handler runs fix expiry and delayed model
 * updates until dispose removes all its callbacks.
 */
package tw.elvilix.airport.dev;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class overrides onMeasure and onLayout, so header and area are sized and placed only by that
 * code: header sits just below the status-bar inset, and area fills everything under the header.
 */
final class NativeTransportPage extends FrameLayout
{
    final Activity activity;
    final String session;
    /**
     * Receives every outbound event built by emit, including back, location and map-point
     * requests.
     */
    final Consumer<JSONObject> action;
    final TransportNativeStyle style;
    /**
     * Row builder constructed with this page; render uses its make and add methods to fill body,
     * pinned and footer.
     */
    final TransportNativeRows rows;
    /**
     * Holds the map, the two floating buttons, the location note and the sheet. It takes exactly
     * the size it is given and its own onLayout places nothing, so its children get their frames
     * only from the page's onLayout.
     */
    final FrameLayout area = new FrameLayout(getContext()) {
        @Override protected void onMeasure(int width, int height) {
            setMeasuredDimension(
                    MeasureSpec.getSize(width), MeasureSpec.getSize(height) );
        }
        @Override protected void onLayout(boolean changed, int left, int top,
                int right, int bottom) {}
    };
    final LinearLayout header;
    final TextView title;
    final MapView mapView;
    final View locate;
    final View fit;
    final TextView locationNote;
    final Sheet sheet;
    final View handle;
    final LinearLayout pinned;
    final ScrollView scroll;
    final LinearLayout body;
    final LinearLayout footer;
    /**
     * Main-looper handler shared by the expiry loop, the delayed applyPending calls and the camera
     * moves made after a settle animation; dispose clears all of them with
     * removeCallbacksAndMessages(null).
     */
    final Handler handler = new Handler( Looper.getMainLooper() );

    /**
     * Last rendered page model; mapModel is its map object, which updateMap, the map click
     * listener and position all read.
     */
    JSONObject model = new JSONObject();
    JSONObject mapModel = new JSONObject();
    /**
     * At most one of each is tracked; back closes fieldDialog before modal, and dispose dismisses
     * both.
     */
    TransportNativeDialog fieldDialog;
    TransportNativeDialog modal;

    /**
     * Change-detection keys: rowKey is the rows JSON plus the theme, mapKey is the map JSON plus
     * the dark flag, and mapContext is the map's context string. When a key is equal, the rebuild
     * is skipped.
     */
    String rowKey = "";
    String mapKey = "";
    String mapContext = "";
    /**
     * Last stage string seen by render; only a change moves the sheet.
     */
    String stage = "";
    /**
     * Current sheet stop name, one of expanded, half or peek. modalKey is the JSON text of the
     * modal that is shown.
     */
    String snap = "half", modalKey = "";
    /**
     * editing and dragging make render store its model in pending instead of applying it; disposed
     * makes most entry points return without doing anything.
     */
    boolean editing, dragging, disposed, foreground = true;
    /**
     * Camera state: following keeps the camera on the fix, initialFollow makes the next follow use
     * zoom 17, locateRequested lets the status note show, and initialLocated records the single
     * automatic centering on a fix when no airport is set.
     */
    boolean locateRequested, following, initialFollow, initialLocated;
    /**
     * Last value of the map model's following flag, so updateMap turns following on only when that
     * flag goes from false to true.
     */
    boolean autoGuidance;
    /**
     * Set by a map gesture or the fit button. While it is true, a settle end and updateMap no
     * longer refit the route; a new map context resets it.
     */
    boolean userPanned;
    GoogleMap map;
    /**
     * Starts at -1 so the first layout after the map exists always calls setPadding.
     */
    int lastPadding = -1;
    /**
     * Pixel insets for the status and navigation bars. keyboard is subtracted in Sheet layout, but
     * each inset dispatch resets it to 0.
     */
    int safeTop, safeBottom, keyboard;
    /**
     * Sheet top inside area, in pixels: 0 at expanded, growing toward the peek stop. onLayout
     * clamps it to the range 0 to stop(peek).
     */
    float sheetY;
    ValueAnimator animator;
    /**
     * Latest model that render held back; a newer call overwrites it, so only the newest model
     * survives.
     */
    JSONObject pending;
    /**
     * Accepted location, with its timestamp in milliseconds and its accuracy, which paintPosition
     * uses as the circle radius in meters. fix is null whenever no valid position is held.
     */
    LatLng fix;
    long fixTimestamp;
    float fixAccuracy;
    /**
     * When set, paintPosition picks one of 16 heading icons from it; when null, it uses the plain
     * dot icon.
     */
    Double heading;
    /**
     * Scaled bitmap descriptors keyed by file name plus size in dp.
     */
    final Map<String, BitmapDescriptor> markerIcons = new HashMap<>();
    String userIcon = "";
    /**
     * The points fitMap frames: every valid route coordinate, or a single airport anchor when
     * there is no route.
     */
    final ArrayList<LatLng> routePoints = new ArrayList<>();
    final ArrayList<Polyline> lines = new ArrayList<>();
    final ArrayList<Marker> stations = new ArrayList<>();
    Marker userMarker;
    Circle accuracyCircle;

    /**
     * Builds the view tree in order: header, then area with the map, the two buttons and the note,
     * then the sheet holding handle, pinned, scroll with body, and footer. A MapView must have its
     * lifecycle methods called by its owner, so it is created, started and resumed here; lifecycle
     * and dispose continue that sequence.
     */
    NativeTransportPage( Activity activity, String session,
            Consumer<JSONObject> action ) {
        super( activity );
        this.activity = activity;
        this.session = session;
        this.action = action;
        style = new TransportNativeStyle( activity );
        rows = new TransportNativeRows( this );
        setContentDescription( "機場交通原生頁面" );
        setBackgroundColor( style.bg() );
        setFocusableInTouchMode( true );
        header = rows.line();
        header.setPadding(
                style.dp( 16 ), 0, style.dp( 16 ), 0 );
        FrameLayout back = new FrameLayout( activity );
        back.addView( style.icon(
                        TransportNativeStyle.paths( "m14 5-7 7 7 7M7 12h14" ),
                        24, style.ink() ),
                new LayoutParams( style.dp( 24 ), style.dp( 24 ),
                        Gravity.CENTER ) );
        back.setContentDescription( "返回" );
        back.setOnClickListener( view -> back() );
        header.addView( back, new LinearLayout.LayoutParams(
                style.dp( 44 ), style.dp( 44 ) ) );
        title = style.text( "機場交通", 18, style.ink(), 600 );
        title.setGravity( Gravity.CENTER );
        header.addView( title, new LinearLayout.LayoutParams( 0,
                -1, 1 ) );
        // Empty 44dp spacer that balances the back button, so the weighted title stays centered.
        header.addView(
                new View( activity ),
                new LinearLayout.LayoutParams( style.dp( 44 ),
                        style.dp( 44 ) ) );
        // Child order sets drawing order: area first, with the header drawn above it.
        addView( area );
        addView( header );
        mapView = new MapView(
                activity,
                new GoogleMapOptions()
                        .mapType( GoogleMap.MAP_TYPE_NORMAL )
                        .compassEnabled( true )
                        .zoomControlsEnabled( false )
                        .zoomGesturesEnabled( true )
                        .scrollGesturesEnabled( true )
                        .rotateGesturesEnabled( true )
                        .tiltGesturesEnabled( false )
                        .mapToolbarEnabled( false ) );
        area.addView( mapView );
        // No saved state is passed, so the map starts from the default camera that mapReady sets.
        mapView.onCreate( null );
        mapView.onStart();
        mapView.onResume();
        // The GoogleMap arrives asynchronously. Until mapReady runs, map is null and updateMap,
        // fitMap, paintPosition and focusLocation return early.
        mapView.getMapAsync( this::mapReady );
        locate = mapButton(
                TransportNativeStyle.paths( "M12 2v3m0 14v3M2 12h3m14 0h3M19 12a7 7 0 1 1-14 0 7 7 0 0 1 14 0ZM14 12a2 2 0 1 1-4 0 2 2 0 0 1 4 0Z" ),
                "跟隨目前位置",
                () -> {
                    // Turns following on and asks the host for a location. If the stored fix is at
                    // most 15 s old, the camera jumps to it at zoom 17 and the status is cleared
                    // right away; otherwise position does this when the next accepted fix arrives.
                    following = true;
                    initialFollow = true;
                    locateRequested = true;
                    setLocationStatus( "正在取得目前位置…" );
                    emit( "location", "", null );
                    if( fix != null &&
                            System.currentTimeMillis() -
                                    fixTimestamp <= 15_000 ) {
                        focusLocation( true );
                        initialFollow = false;
                        setLocationStatus( "" );
                    }
                } );
        fit = mapButton(
                TransportNativeStyle.paths( "M9 3H3v6m0-6 7 7m5-7h6v6m0-6-7 7M3 15v6h6m-6 0 7-7m5 7h6v-6m0 6-7-7" ),
                "顯示完整路線",
                () -> {
                    // Setting userPanned stops later automatic refits, so the route is framed now
                    // but not again until the map context changes.
                    following = false;
                    userPanned = true;
                    fitMap();
                } );
        // Added after mapView so the buttons and note draw over the map; the sheet is added last
        // and draws over all of them.
        area.addView( locate );
        area.addView( fit );
        locationNote = style.text( "", 13, style.ink(), 400 );
        locationNote.setPadding(
                style.dp( 10 ), style.dp( 8 ), style.dp( 10 ),
                style.dp( 8 ) );
        locationNote.setAccessibilityLiveRegion(
                View.ACCESSIBILITY_LIVE_REGION_POLITE );
        locationNote.setVisibility( View.GONE );
        area.addView( locationNote );
        sheet = new Sheet( activity );
        sheet.setContentDescription( "機場交通卡片" );
        area.addView( sheet );
        handle = new View( activity );
        handle.setContentDescription( "展開或收合交通卡片" );
        // Tapping the handle toggles between expanded and half with an animation; peek always goes
        // to expanded.
        handle.setOnClickListener(
                view -> settle(
                        snap.equals( "expanded" ) ? "half" : "expanded",
                        true ) );
        sheet.addView( handle, new LayoutParams( -1,
                style.dp( 28 ) ) );
        pinned = rows.column( 8 );
        pinned.setPadding( style.dp( 16 ), 0, style.dp( 16 ),
                style.dp( 12 ) );
        sheet.addView( pinned, new LayoutParams( -1, -2 ) );
        scroll = new ScrollView( activity );
        // The viewport is not stretched, and content may scroll under the padding; Sheet.onMeasure
        // gives the scroll view an exact height.
        scroll.setFillViewport( false );
        scroll.setClipToPadding( false );
        scroll.setOverScrollMode( OVER_SCROLL_IF_CONTENT_SCROLLS );
        body = rows.column( 16 );
        body.setPadding( style.dp( 16 ), style.dp( 4 ),
                style.dp( 16 ), style.dp( 28 ) );
        scroll.addView( body, new LayoutParams( -1, -2 ) );
        sheet.addView( scroll );
        footer = rows.column( 8 );
        sheet.addView( footer, new LayoutParams( -1, -2 ) );
        // Reads the status-bar and navigation-bar insets on every dispatch and relayouts, because
        // stop(), onLayout and the footer padding all depend on them.
        ViewCompat.setOnApplyWindowInsetsListener( this,
                (view, insets) -> {
                    safeTop = insets.getInsets(
                            WindowInsetsCompat.Type.statusBars() ).top;
                    safeBottom = insets.getInsets(
                            WindowInsetsCompat.Type.navigationBars() ).bottom;
                    keyboard = 0;
                    requestLayout();
                    // The insets are returned unchanged, so they are not consumed here.
                    return insets;
                } );
        ViewCompat.requestApplyInsets( this );
        // Starts the expiry loop, which reposts itself every 3 s until dispose.
        handler.post( expiry );
    }

    /**
     * Insets may not have been dispatched yet at attach, so they are requested again. A posted
     * task then reads the root window insets directly, in case no listener callback comes.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewCompat.requestApplyInsets( this );
        post( () -> {
            WindowInsetsCompat insets =
                    ViewCompat.getRootWindowInsets( this );
            if( insets != null ) {
                safeTop = insets.getInsets(
                        WindowInsetsCompat.Type.statusBars() ).top;
                safeBottom = insets.getInsets(
                        WindowInsetsCompat.Type.navigationBars() ).bottom;
                requestLayout();
            }
        } );
    }

    /**
     * Builds a 44dp-target map button with a rounded panel background and a centered 22dp icon;
     * the page's onLayout measures and places it.
     */
    View mapButton( JSONArray path, String label, Runnable task ) {
        FrameLayout button = new FrameLayout( activity );
        button.setBackground(
                style.shape( style.panel(), 14, style.line(), 1 ) );
        button.addView(
                style.icon( path, 22, style.ink() ),
                new LayoutParams( style.dp( 22 ), style.dp( 22 ),
                        Gravity.CENTER ) );
        button.setContentDescription( label );
        button.setOnClickListener( view -> task.run() );
        return button;
    }

    /**
     * An empty message hides the note through the length check in onLayout and restores locate's
     * default description. Any other text also becomes locate's content description, so screen
     * readers announce it.
     */
    void setLocationStatus( String message ) {
        locationNote.setText( message );
        locationNote.setTextColor( style.ink() );
        locationNote.setBackground( style.shape(
                style.panel(), 10, 0, 0 ) );
        locate.setContentDescription(
                message.isEmpty() ? "跟隨目前位置" : message );
        requestLayout();
    }

    /**
     * Builds the output from TransportNativeRows.copy(extra), or from a new object when extra is
     * null. It then puts kind, id and session, which replace any keys with the same names, and
     * sends the result to the host. After dispose nothing is sent.
     */
    void emit( String kind, String event, JSONObject extra ) {
        if( disposed ) return;
        JSONObject output = extra == null ?
                new JSONObject() : TransportNativeRows.copy( extra );
        try {
            output.put( "kind", kind );
            output.put( "id", event );
            output.put( "session", session );
        } catch( Exception ignored ) {
        }
        action.accept( output );
    }

    /**
     * A back press is handled in priority order: close the field dialog, cancel the modal, end
     * editing or hide a visible keyboard, and only then emit back to the host. Each branch
     * returns, so one press does exactly one of these.
     */
    void back() {
        if( fieldDialog != null ) {
            fieldDialog.dismiss( false );
            return;
        }
        if( modal != null ) {
            modal.cancel();
            return;
        }
        if( editing || ( ViewCompat.getRootWindowInsets( this ) != null &&
                ViewCompat.getRootWindowInsets( this )
                        .isVisible(
                                WindowInsetsCompat.Type.ime() ) ) ) {
            blurFields();
            return;
        }
        emit( "back", "", null );
    }

    /**
     * Drops focus and hides the soft keyboard, then runs applyPending after 80 ms so a model held
     * back during editing gets rendered.
     */
    void blurFields() {
        View focused = findFocus();
        if( focused != null ) {
            focused.clearFocus();
            InputMethodManager input =
                    (InputMethodManager)
                            activity.getSystemService( Context.INPUT_METHOD_SERVICE );
            input.hideSoftInputFromWindow( focused.getWindowToken(), 0 );
        }
        editing = false;
        handler.postDelayed(
                this::applyPending, 80 );
    }

    /**
     * true expands the sheet with an animation. false schedules applyPending after 80 ms, like
     * blurFields does.
     */
    void editing( boolean state ) {
        editing = state;
        if( state ) settle( "expanded", true );
        else handler.postDelayed(
                this::applyPending, 80 );
    }

    /**
     * Does nothing while editing or dragging. pending is cleared before render so the same model
     * is not applied again by a later call.
     */
    void applyPending() {
        if( !editing && !dragging && pending != null ) {
            JSONObject value = pending;
            pending = null;
            render( value );
        }
    }

    /**
     * Keeps only one field dialog: any existing one is dismissed before the new one is shown.
     */
    void fields( JSONObject value ) {
        if( fieldDialog != null ) fieldDialog.dismiss( false );
        fieldDialog = new TransportNativeDialog( this, value, true );
        fieldDialog.show();
    }

    /**
     * Applies a page model: theme colors first, then rows when their key changes, then the stage,
     * the map and the modal. Every color is set again on each call, because the theme or the dark
     * flag may change without the rows changing.
     */
    void render( JSONObject value ) {
        if( disposed ) return;
        // Hold the update until the user stops editing or dragging the sheet.
        if( editing || dragging ) {
            pending = value;
            return;
        }
        model = value;
        style.theme = TransportNativeStyle.object( value, "theme" );
        style.dark = value.optBoolean( "dark" );
        foreground = value.optBoolean( "foreground", true );
        setBackgroundColor( style.bg() );
        header.setBackgroundColor( style.bg() );
        title.setTextColor( style.ink() );
        title.setText( value.optString( "headerTitle", "機場交通" ) );
        // Depends on the header's first child being the back FrameLayout, whose first child is a
        // TransportNativeStyle.Icon, as the constructor builds it. The casts fail if that order
        // changes.
        View backIcon = ((FrameLayout) header.getChildAt( 0 )).getChildAt( 0 );
        ((TransportNativeStyle.Icon) backIcon).paint.setColor(
                style.ink() );
        backIcon.invalidate();
        for( View button : new View[] { locate, fit } ) {
            View icon = ((FrameLayout) button).getChildAt( 0 );
            if( icon instanceof TransportNativeStyle.Icon ) {
                ((TransportNativeStyle.Icon) icon).paint.setColor(
                        style.ink() );
                icon.invalidate();
            }
        }
        sheet.setBackground( style.shape( style.panel(), 24, style.line(), 1 ) );
        footer.setBackgroundColor( style.panel() );
        pinned.setBackgroundColor( style.panel() );
        locate.setBackground( style.shape( style.panel(), 14, style.line(), 1 ) );
        fit.setBackground( style.shape( style.panel(), 14, style.line(), 1 ) );
        JSONArray rowModels = TransportNativeStyle.array( value, "rows" );
        // The theme is part of the key, so a theme change rebuilds the rows with new colors even
        // when the rows JSON is unchanged.
        String nextKey = rowModels.toString() + style.theme.toString();
        if( !nextKey.equals( rowKey ) ) {
            rowKey = nextKey;
            // The scroll offset is saved and restored in a post, after the new rows have been laid
            // out.
            int offset = scroll.getScrollY();
            body.removeAllViews();
            pinned.removeAllViews();
            footer.removeAllViews();
            // Leading tab rows are pinned above the scrolling body.
            boolean collect = true;
            // Rows are routed by flags: a stickyFooter row goes to the footer wherever it appears
            // and does not end the leading run. Example: rows tabs, tabs, list, tabs put the first
            // two tabs rows in pinned and the other two rows in body.
            for( int index = 0; index < rowModels.length(); index++ ) {
                JSONObject item = rowModels.optJSONObject( index );
                if( item == null ) continue;
                if( item.optBoolean( "stickyFooter" ) ) {
                    rows.add( footer, rows.make( item ) );
                    continue;
                }
                if( collect && "tabs".equals( item.optString( "type" ) ) ) {
                    rows.add( pinned, rows.make( item ) );
                    continue;
                }
                collect = false;
                rows.add( body, rows.make( item ) );
            }
            scroll.post( () -> scroll.scrollTo( 0, offset ) );
        }
        // Read before updateMap, which draws from mapModel.
        mapModel = TransportNativeStyle.object( value, "map" );
        String next = value.optString( "stage" );
        // A stage change always moves the sheet back to half, animated unless the new stage is
        // empty.
        if( !next.equals( stage ) ) {
            stage = next;
            settle( "half", !next.isEmpty() );
        }
        updateMap();
        renderModal( value.optJSONObject( "modal" ) );
        requestLayout();
    }

    /**
     * Compares JSON text, so an identical modal stays open. Any change, including a change to
     * null, dismisses the current modal and, when a value is present, shows a new one.
     */
    void renderModal( JSONObject value ) {
        String next = value == null ? "" : value.toString();
        if( next.equals( modalKey ) ) return;
        modalKey = next;
        if( modal != null ) {
            modal.dismiss( false );
            modal = null;
        }
        if( value != null ) {
            modal = new TransportNativeDialog( this, value, false );
            modal.show();
        }
    }

    /**
     * Turns a stop name into a sheetY value in area pixels. expanded is 0. peek leaves max(88dp,
     * 28dp handle + pinned height + safeBottom) visible. Any other name is the smaller of peek and
     * 48% of area height. Example: area 1000 px, dp(88)=176, dp(28)=56, no pinned rows, safeBottom
     * 48 gives visible max(176, 104)=176, so peek is 824 and half is min(824, 480)=480.
     */
    float stop( String value ) {
        int available = area.getHeight();
        if( value.equals( "expanded" ) ) return 0;
        int pinnedHeight = pinned.getChildCount() == 0 ? 0 : pinned.getMeasuredHeight();
        float peek = Math.max( 0, available - Math.max(
                style.dp( 88 ),
                style.dp( 28 ) + pinnedHeight + safeBottom ) );
        if( value.equals( "peek" ) ) return peek;
        return Math.min( peek, available * 0.48f );
    }

    /**
     * Records snap first, so onLayout and the next drag use the new stop even while the animation
     * runs. Without animation, or before area has a height, sheetY jumps straight to the target.
     * Otherwise it animates over 280 ms, and at the end a posted task either follows the fix at
     * the current zoom or refits the route, unless the user has panned.
     */
    void settle( String value, boolean animate ) {
        snap = value;
        if( animator != null ) animator.cancel();
        float target = stop( value );
        if( !animate || area.getHeight() == 0 ) {
            sheetY = target;
            requestLayout();
            return;
        }
        animator = ValueAnimator.ofFloat( sheetY, target );
        animator.setDuration( 280 );
        animator.setInterpolator( new PathInterpolator(
                .2f, 0, 0, 1 ) );
        animator.addUpdateListener( change -> {
            sheetY = (Float) change.getAnimatedValue();
            requestLayout();
        } );
        animator.addListener( new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd( Animator ended ) {
                animator = null;
                requestLayout();
                handler.post( () -> {
                    if( following ) focusLocation( false );
                    else if( !userPanned ) fitMap();
                } );
            }
        } );
        animator.start();
    }

    /**
     * Only header and area are measured here. Area's children are measured in onLayout because
     * their sizes depend on sheetY. The header gets exactly 52dp, and area gets the height below
     * safeTop plus the header, but at least 1 px.
     */
    @Override protected void onMeasure( int width, int height ) {
        int totalWidth = MeasureSpec.getSize( width );
        int totalHeight = MeasureSpec.getSize( height );
        setMeasuredDimension( totalWidth, totalHeight );
        int mapTop = safeTop + style.dp( 52 );
        header.measure( MeasureSpec.makeMeasureSpec(
                        totalWidth, MeasureSpec.EXACTLY ),
                MeasureSpec.makeMeasureSpec(
                        style.dp( 52 ), MeasureSpec.EXACTLY ) );
        area.measure( MeasureSpec.makeMeasureSpec(
                        totalWidth, MeasureSpec.EXACTLY ),
                MeasureSpec.makeMeasureSpec(
                        Math.max( 1, totalHeight - mapTop ),
                        MeasureSpec.EXACTLY ) );
    }

    /**
     * Positions everything from sheetTop. pinned is measured first because stop() reads its
     * measured height. When no drag or animation is running, sheetY snaps to the current stop, so
     * inset or row changes keep the sheet on its stop.
     */
    @Override protected void onLayout( boolean changed, int left,
            int top, int right, int bottom )
    {
        int width = getWidth();
        int mapTop = safeTop + style.dp( 52 );
        int availableHeight = Math.max( 1, getHeight() - mapTop );
        header.layout( 0, safeTop, width, mapTop );
        area.layout( 0, mapTop, width, getHeight() );
        pinned.measure( MeasureSpec.makeMeasureSpec(
                        width, MeasureSpec.EXACTLY ),
                MeasureSpec.makeMeasureSpec(
                        0, MeasureSpec.UNSPECIFIED ) );
        if( !dragging && animator == null )
            sheetY = stop( snap );
        // Clamped between 0 and the peek stop, so a drag past peek stops there. Example: peek 824
        // and sheetY 900 give sheetTop 824.
        int sheetTop = Math.round( Math.max( 0,
                Math.min( stop( "peek" ), sheetY ) ) );
        sheet.measure( MeasureSpec.makeMeasureSpec( width,
                        MeasureSpec.EXACTLY ),
                MeasureSpec.makeMeasureSpec(
                        availableHeight - sheetTop, MeasureSpec.EXACTLY ) );
        sheet.layout( 0, sheetTop, width, availableHeight );
        // The map runs 24dp under the sheet's top edge, so map content continues behind the
        // sheet's upper border.
        int overlay = Math.max( 1, style.dp( 24 ) + sheetTop );
        mapView.measure( MeasureSpec.makeMeasureSpec( width,
                        MeasureSpec.EXACTLY ),
                MeasureSpec.makeMeasureSpec(
                        overlay, MeasureSpec.EXACTLY ) );
        mapView.layout( 0, 0, width, overlay );
        // Hidden while backgrounded, or when the sheet covers the map, which is when sheetTop is 0
        // or 1.
        mapView.setVisibility( foreground && sheetTop > 1 ? VISIBLE : INVISIBLE );
        // The buttons hide once 60dp or less of map shows above the sheet.
        boolean mapChrome = sheetTop > style.dp( 60 );
        locate.setVisibility( mapChrome ? VISIBLE : INVISIBLE );
        fit.setVisibility( mapChrome ? VISIBLE : INVISIBLE );
        int size = style.dp( 44 );
        int x = width - style.dp( 12 );
        for( View button : new View[] { locate, fit } ) {
            button.measure(
                    MeasureSpec.makeMeasureSpec( size, MeasureSpec.EXACTLY ),
                    MeasureSpec.makeMeasureSpec( size, MeasureSpec.EXACTLY ) );
        }
        // Both 44dp buttons are stacked just above the sheet top: locate 112dp to 68dp above it,
        // fit 60dp to 16dp above it. The max() calls keep them inside area when sheetTop is small.
        locate.layout( x - size, Math.max( 0, sheetTop - style.dp( 112 ) ),
                x, Math.max( size, sheetTop - style.dp( 68 ) ) );
        fit.layout( x - size, Math.max( 0, sheetTop - style.dp( 60 ) ),
                x, Math.max( size, sheetTop - style.dp( 16 ) ) );
        // The note shows only after a locate request, when it has text and more than 64dp of map
        // is visible. It is placed at the top left, at most 100dp tall.
        boolean note = locateRequested && locationNote.length() > 0 &&
                sheetTop > style.dp( 64 );
        locationNote.setVisibility( note ? VISIBLE : GONE );
        if( note ) {
            locationNote.measure(
                    MeasureSpec.makeMeasureSpec( Math.max( style.dp( 80 ),
                            width - style.dp( 96 ) ), MeasureSpec.AT_MOST ),
                    MeasureSpec.makeMeasureSpec(
                            style.dp( 100 ), MeasureSpec.AT_MOST ) );
            locationNote.layout( style.dp( 12 ), style.dp( 12 ),
                    style.dp( 12 ) + locationNote.getMeasuredWidth(),
                    style.dp( 12 ) + locationNote.getMeasuredHeight() );
        }
        // The bottom padding of 32dp is larger than the 24dp strip that runs under the sheet, so
        // fitted routes and map controls stay above it. It is applied only when the pixel value
        // changes.
        if( map != null && lastPadding != style.dp( 32 ) ) {
            lastPadding = style.dp( 32 );
            map.setPadding( style.dp( 8 ), style.dp( 8 ),
                    style.dp( 8 ), lastPadding );
        }
    }

    /**
     * Sets zoom limits, camera bounds, gesture settings and listeners, then the default camera.
     * mapKey is cleared so updateMap always draws the current model on the new map.
     */
    void mapReady( GoogleMap value ) {
        if( disposed ) return;
        map = value;
        mapView.setContentDescription( "交通地圖，單指拖曳、雙指縮放" );
        map.setOnMapLoadedCallback( () -> {
            if( !disposed )
                mapView.setContentDescription(
                        "交通地圖已載入，單指拖曳、雙指縮放" );
        } );
        map.setMinZoomPreference( 6 );
        map.setMaxZoomPreference( 19 );
        // The camera target cannot leave this box; position rejects fixes outside the same box.
        map.setLatLngBoundsForCameraTarget(
                new LatLngBounds(
                        new LatLng( 21.8, 118.05 ),
                        new LatLng( 26.45, 122.15 ) ) );
        map.getUiSettings().setZoomGesturesEnabled( true );
        map.getUiSettings().setScrollGesturesEnabled( true );
        map.getUiSettings().setRotateGesturesEnabled( true );
        map.getUiSettings().setMapToolbarEnabled( false );
        // Only user gestures stop following and turn on userPanned; camera moves made by code keep
        // both as they are.
        map.setOnCameraMoveStartedListener( reason -> {
            if( reason ==
                    GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE ) {
                following = false;
                userPanned = true;
            }
        } );
        // Taps are reported only while the map model's selectingPoint flag is true, as a map-point
        // event carrying latitude and longitude under point.
        map.setOnMapClickListener( point -> {
            if( mapModel.optBoolean( "selectingPoint" ) ) {
                JSONObject location = new JSONObject();
                JSONObject extra = new JSONObject();
                try {
                    location.put( "latitude", point.latitude );
                    location.put( "longitude", point.longitude );
                    extra.put( "point", location );
                } catch( Exception ignored ) {
                }
                emit( "map-point", "", extra );
            }
        } );
        // This is the same view fitMap falls back to when it has nothing to frame.
        map.moveCamera( CameraUpdateFactory.newLatLngZoom(
                new LatLng( 24.125, 120.1 ), 6 ) );
        mapKey = "";
        updateMap();
        requestLayout();
    }

    /**
     * Redraws route lines and station markers when the map JSON or the dark flag changes. It also
     * keeps following in sync with the model and schedules a refit.
     */
    void updateMap() {
        if( map == null ) return;
        String context = mapModel.optString( "context" );
        // A new context resets userPanned and initialLocated, so the new route is framed again
        // even after manual panning.
        if( !context.equals( mapContext ) ) {
            mapContext = context;
            userPanned = false;
            initialLocated = false;
        }
        String key = mapModel.toString() + style.dark;
        if( key.equals( mapKey ) ) return;
        mapKey = key;
        for( Polyline line : lines ) line.remove();
        for( Marker marker : stations ) marker.remove();
        lines.clear();
        stations.clear();
        routePoints.clear();
        JSONArray sections = TransportNativeStyle.array( mapModel, "sections" );
        // Each section adds one polyline of its valid points, drawn only with at least 2 points,
        // plus one station marker per valid stop. All valid points, even from a one-point section,
        // are added to routePoints.
        for( int s = 0; s < sections.length(); s++ ) {
            JSONObject section = sections.optJSONObject( s );
            JSONArray coordinates = TransportNativeStyle.array( section, "points" );
            JSONArray stops = TransportNativeStyle.array( section, "stops" );
            PolylineOptions options = new PolylineOptions()
                    .color( style.accent() )
                    .width( style.dp( 5 ) )
                    .startCap( new RoundCap() )
                    .endCap( new RoundCap() );
            for( int c = 0; c < coordinates.length(); c++ ) {
                LatLng coordinate = point(
                        coordinates.optJSONObject( c ) );
                if( coordinate != null ) {
                    options.add( coordinate );
                    routePoints.add( coordinate );
                }
            }
            if( options.getPoints().size() >= 2 )
                lines.add( map.addPolyline( options ) );
            for( int st = 0; st < stops.length(); st++ ) {
                JSONObject stop = stops.optJSONObject( st );
                LatLng position = point( stop );
                if( position == null ) continue;
                // The marker title falls back from name to id.
                stations.add( map.addMarker( new MarkerOptions()
                        .position( position )
                        .title( stop.optString( "name", stop.optString( "id" ) ) )
                        .icon( markerIcon( "station.png", 18 ) )
                        .anchor( .5f, .5f ) ) );
            }
        }
        String airport = mapModel.optString( "airport" );
        // Without a route, center on the selected airport.
        if( routePoints.isEmpty() ) {
            // Only the four listed airport codes have an anchor; any other value leaves
            // routePoints empty.
            double[] anchor =
                    airport.equals( "RCTP" ) ? new double[] { 25.0797, 121.2342 } :
                            airport.equals( "RCSS" ) ? new double[] { 25.0697, 121.552 } :
                                    airport.equals( "RCKH" ) ? new double[] { 22.5771, 120.35 } :
                                            airport.equals( "RCMQ" ) ? new double[] { 24.2647, 120.6206 } :
                                                    null;
            if( anchor != null )
                routePoints.add( new LatLng(
                        anchor[ 0 ], anchor[ 1 ] ) );
        }
        boolean wanted = mapModel.optBoolean( "following" );
        // Following turns on only on the model's false-to-true edge, so a user gesture that
        // stopped following is not undone by later renders with the flag still true.
        if( wanted && !autoGuidance ) {
            following = true;
            focusLocation( true );
        }
        autoGuidance = wanted;
        // Dark mode applies an inline JSON map style; null restores the default style.
        map.setMapStyle( style.dark ? new MapStyleOptions(
                "[{\"elementType\":\"geometry\",\"stylers\":[{\"color\":\"#142936\"}]},{\"elementType\":\"labels.text.fill\",\"stylers\":[{\"color\":\"#a2bcc8\"}]},{\"elementType\":\"labels.text.stroke\",\"stylers\":[{\"color\":\"#142936\"}]},{\"featureType\":\"water\",\"elementType\":\"geometry\",\"stylers\":[{\"color\":\"#071d2a\"}]},{\"featureType\":\"road\",\"elementType\":\"geometry\",\"stylers\":[{\"color\":\"#2b4350\"}]}]" ) : null );
        // Posted, so the fit runs after the current layout pass has sized the map.
        if( !following && !userPanned )
            handler.post( this::fitMap );
    }

    /**
     * Returns null for a null object, missing or non-numeric fields (read as NaN), infinite
     * values, latitude beyond ±90 or longitude beyond ±180. Callers therefore need only one null
     * check. Example: latitude 91 with longitude 0 returns null.
     */
    static LatLng point( JSONObject value ) {
        if( value == null ) return null;
        double latitude = value.optDouble( "latitude", Double.NaN );
        double longitude = value.optDouble( "longitude", Double.NaN );
        if( !Double.isFinite( latitude ) ||
                !Double.isFinite( longitude ) ||
                Math.abs( latitude ) > 90 ||
                Math.abs( longitude ) > 180 ) return null;
        return new LatLng( latitude, longitude );
    }

    /**
     * Loads the image from the assets folder, scales it to a square of the given size in dp, and
     * caches it by name plus size. Any failure, such as a missing or undecodable file, returns the
     * default marker at hue 170 without caching, so the next call tries again.
     */
    BitmapDescriptor markerIcon( String name, int size ) {
        String key = name + size;
        BitmapDescriptor cached = markerIcons.get( key );
        if( cached != null ) return cached;
        try( InputStream input = activity.getAssets()
                .open( "public/static/app-transport-map/" + name ) ) {
            Bitmap bitmap = BitmapFactory.decodeStream( input );
            BitmapDescriptor descriptor =
                    BitmapDescriptorFactory.fromBitmap(
                            Bitmap.createScaledBitmap(
                                    bitmap, style.dp( size ),
                                    style.dp( size ), true ) );
            markerIcons.put( key, descriptor );
            return descriptor;
        } catch( Exception ignored ) {
            return BitmapDescriptorFactory.defaultMarker( 170f );
        }
    }

    /**
     * Skips when the map is not ready or shows less than 80dp of height. One point is shown at
     * zoom 14, several are fitted as bounds with 24dp padding, and with none the default view is
     * used, but only before any automatic locate and user pan. Camera exceptions are swallowed.
     */
    void fitMap() {
        if( disposed || map == null || mapView.getWidth() == 0 ||
                mapView.getHeight() < style.dp( 80 ) ) return;
        try {
            if( routePoints.size() == 1 ) {
                map.moveCamera( CameraUpdateFactory.newLatLngZoom(
                        routePoints.get( 0 ), 14 ) );
            } else if( routePoints.size() > 1 ) {
                LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                for( LatLng point : routePoints ) bounds.include( point );
                map.moveCamera( CameraUpdateFactory.newLatLngBounds(
                        bounds.build(), style.dp( 24 ) ) );
            } else if( !initialLocated && !userPanned ) {
                map.moveCamera( CameraUpdateFactory.newLatLngZoom(
                        new LatLng( 24.125, 120.1 ), 6 ) );
            }
        } catch( Exception ignored ) {
        }
    }

    /**
     * Checks run in this order. A timestamp older than the current fix's is dropped silently. A
     * point outside the camera box clears the fix and shows a note. A missing point, accuracy
     * outside 0 to 80, age over 15 s or more than 2 s in the future, or reduced authorization
     * clears the fix without a note. Example: 10 s old with accuracy 35 is accepted; accuracy 120
     * is cleared.
     */
    void position( JSONObject value ) {
        if( disposed ) return;
        long time = value.optLong( "timestamp" );
        double accuracy = value.optDouble( "accuracy", Double.NaN );
        LatLng point = point( value );
        long age = System.currentTimeMillis() - time;
        if( time < fixTimestamp ) return;
        // Fixes outside the map's supported area are dropped.
        if( point != null && ( point.latitude < 21.8 || point.latitude > 26.45 ||
                point.longitude < 118.05 || point.longitude > 122.15 ) ) {
            clearPosition();
            setLocationStatus( "目前位置不在地圖支援範圍" );
            return;
        }
        if( point == null || !Double.isFinite( accuracy ) ||
                accuracy < 0 || accuracy > 80 || age > 15_000 ||
                age < -2_000 || "reduced".equals(
                value.optString( "accuracyAuthorization" ) ) ) {
            clearPosition();
            return;
        }
        fix = point;
        fixTimestamp = time;
        fixAccuracy = (float) accuracy;
        paintPosition();
        // In follow mode the first fix after locate jumps to zoom 17 and clears the locate note,
        // and later fixes keep the current zoom. Otherwise the camera centers once on the first
        // fix, only when no airport is set and the user has not moved the map.
        if( following ) {
            if( initialFollow ) setLocationStatus( "" );
            focusLocation( initialFollow );
            initialFollow = false;
        } else if( !initialLocated && !userPanned &&
                mapModel.optString( "airport" ).isEmpty() ) {
            initialLocated = true;
            focusLocation( true );
        }
    }

    /**
     * Every 3 s, clears a fix older than 15 s, telling the user to locate again only while
     * following, then reposts itself.
     */
    final Runnable expiry = new Runnable() {
        @Override public void run() {
            if( disposed ) return;
            if( fix != null && System.currentTimeMillis() -
                    fixTimestamp > 15_000 ) {
                clearPosition();
                if( following )
                    setLocationStatus( "位置已過期，請重新定位" );
            }
            handler.postDelayed( this, 3_000 );
        }
    };

    /**
     * Creates the user marker and accuracy circle once, then moves them on later fixes, and swaps
     * the icon only when its file name changes. Heading is split into 16 sectors of 22.5°.
     * Example: 100° gives 4.44, rounded to 4, so location-heading-04.png; 350° gives 15.56,
     * rounded to 16, and floorMod makes it 00.
     */
    void paintPosition() {
        if( map == null || fix == null ) return;
        String icon = heading == null ? "location-dot.png" :
                "location-heading-" + String.format(
                        Locale.US, "%02d", Math.floorMod(
                                (int) Math.round(
                                        heading / 22.5 ), 16 ) ) + ".png";
        if( userMarker == null ) {
            userMarker = map.addMarker( new MarkerOptions()
                    .position( fix )
                    .icon( markerIcon( icon, 32 ) )
                    .anchor( .5f, .5f )
                    .flat( true )
                    .zIndex( 10 )
                    .title( "目前位置" ) );
            userIcon = icon;
        } else {
            userMarker.setPosition( fix );
            if( !icon.equals( userIcon ) ) {
                userMarker.setIcon( markerIcon( icon, 32 ) );
                userIcon = icon;
            }
        }
        if( accuracyCircle == null ) {
            accuracyCircle = map.addCircle( new CircleOptions()
                    .center( fix )
                    .radius( fixAccuracy )
                    .fillColor( 0x20217aff )
                    .strokeColor( 0xff217aff )
                    .strokeWidth( style.dp( 1 ) ) );
        } else {
            accuracyCircle.setCenter( fix );
            accuracyCircle.setRadius( fixAccuracy );
        }
    }

    /**
     * animate only picks zoom 17 over the current zoom; the camera always moves at once with
     * moveCamera.
     */
    void focusLocation( boolean animate ) {
        if( disposed || map == null || fix == null ) return;
        float zoom = animate ? 17 : map.getCameraPosition().zoom;
        map.moveCamera( CameraUpdateFactory.newLatLngZoom(
                fix, zoom ) );
    }

    /**
     * The markers are nulled so paintPosition creates new ones on the next fix. fixTimestamp is
     * kept, so a fix older than the cleared one is still rejected.
     */
    void clearPosition() {
        fix = null;
        if( userMarker != null ) userMarker.remove();
        if( accuracyCircle != null ) accuracyCircle.remove();
        userMarker = null;
        accuracyCircle = null;
    }

    /**
     * Forwards foreground changes to the MapView lifecycle; onLayout also hides the map while
     * backgrounded.
     */
    void lifecycle( boolean value ) {
        foreground = value;
        if( value ) {
            mapView.onStart();
            mapView.onResume();
        } else {
            mapView.onPause();
            mapView.onStop();
        }
        requestLayout();
    }

    /**
     * Runs once. It stops callbacks and the animation, closes dialogs, finishes the MapView
     * lifecycle, and detaches the page; later calls to render, emit and position do nothing.
     */
    void dispose() {
        if( disposed ) return;
        disposed = true;
        handler.removeCallbacksAndMessages( null );
        if( animator != null ) animator.cancel();
        if( fieldDialog != null ) fieldDialog.dismiss( false );
        if( modal != null ) modal.dismiss( false );
        mapView.onPause();
        mapView.onStop();
        mapView.onDestroy();
        if( getParent() instanceof ViewGroup )
            ((ViewGroup) getParent()).removeView( this );
    }

    /**
     * Bottom sheet container: its own onMeasure and onLayout stack the handle, pinned, scroll and
     * footer, and it captures vertical drags and turns them into changes to sheetY.
     */
    final class Sheet extends FrameLayout
    {
        final Paint grab = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG );
        VelocityTracker velocity;
        /**
         * Drag state from the last down event: raw start point, sheetY and snap at that time,
         * vertical delta, and the delta of the first move past 8dp.
         */
        float downX, downY, start, delta, intent;
        boolean canDrag;
        String origin;

        Sheet( Activity context ) {
            super( context );
            setClipToOutline( true );
            setElevation( style.dp( 12 ) );
        }

        /**
         * super measures the children from their params first. Then the footer is measured with a
         * bottom padding of at least safeBottom, and scroll gets exactly the height left after the
         * 28dp handle, pinned, footer and keyboard. Example: sheet 900, handle 56, pinned 100,
         * footer 120 gives scroll 624.
         */
        @Override protected void onMeasure( int width, int height ) {
            super.onMeasure( width, height );
            int total = MeasureSpec.getSize( width );
            int available = MeasureSpec.getSize( height );
            int pinnedHeight = pinned.getChildCount() == 0 ? 0 : pinned.getMeasuredHeight();
            footer.setPadding( style.dp( 16 ), style.dp( 12 ), style.dp( 16 ),
                    Math.max( style.dp( 12 ), safeBottom ) );
            footer.measure( MeasureSpec.makeMeasureSpec( total, MeasureSpec.EXACTLY ),
                    MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED ) );
            int footerHeight = footer.getChildCount() == 0 ? 0 : footer.getMeasuredHeight();
            scroll.measure( MeasureSpec.makeMeasureSpec( total, MeasureSpec.EXACTLY ),
                    MeasureSpec.makeMeasureSpec( Math.max( 0, available -
                            style.dp( 28 ) - pinnedHeight - footerHeight - keyboard ),
                            MeasureSpec.EXACTLY ) );
        }

        /**
         * Stacks the handle, pinned and scroll from the top and the footer at the bottom. The
         * scroll bottom never rises above its own top.
         */
        @Override protected void onLayout( boolean changed, int left,
                int top, int right, int bottom )
        {
            int width = getWidth();
            int height = getHeight();
            int pinnedHeight = pinned.getChildCount() == 0 ? 0 : pinned.getMeasuredHeight();
            int footerHeight = footer.getChildCount() == 0 ? 0 : footer.getMeasuredHeight();
            handle.layout( 0, 0, width, style.dp( 28 ) );
            pinned.layout( 0, style.dp( 28 ), width,
                    style.dp( 28 ) + pinnedHeight );
            scroll.layout( 0, style.dp( 28 ) + pinnedHeight,
                    width, Math.max( style.dp( 28 ) + pinnedHeight,
                            height - footerHeight - keyboard ) );
            // 0 at the half stop, 1 at the peek stop; the footer slides out as the sheet collapses.
            float expandedness = Math.max( 0, Math.min( 1,
                    ( sheetY - stop( "half" ) ) /
                            Math.max( 1, stop( "peek" ) - stop( "half" ) ) ) );
            footer.setVisibility( footerHeight == 0 || expandedness >= .999f ?
                    GONE : VISIBLE );
            footer.setAlpha( 1 - expandedness );
            footer.setEnabled( expandedness < .1f );
            // The footer slides down by footerHeight times expandedness. Example: a 120 px footer
            // at 0.5 sits 60 px lower, with half opacity, and does not respond to taps.
            footer.layout( 0, height - footerHeight - keyboard +
                            Math.round( footerHeight * expandedness ), width,
                    height - keyboard + Math.round( footerHeight * expandedness ) );
            // At the peek stop the body is hidden, leaving only the handle and pinned rows
            // showing.
            scroll.setVisibility( expandedness >= .999f ?
                    INVISIBLE : VISIBLE );
        }

        /**
         * Draws the grab bar after the children so it stays on top: 34dp wide, from 12dp to 16dp
         * down, in the muted color at alpha 120.
         */
        @Override protected void dispatchDraw( Canvas canvas ) {
            super.dispatchDraw( canvas );
            grab.setColor( style.muted() );
            grab.setAlpha( 120 );
            canvas.drawRoundRect(
                    getWidth() / 2f - style.dp( 17 ),
                    style.dp( 12 ),
                    getWidth() / 2f + style.dp( 17 ),
                    style.dp( 16 ),
                    style.dp( 2 ), style.dp( 2 ), grab );
        }

        @Override public boolean onInterceptTouchEvent( MotionEvent event ) {
            // Recycles the tracker when a gesture ends without ever becoming a drag.
            if( !dragging && ( event.getActionMasked() == MotionEvent.ACTION_UP ||
                    event.getActionMasked() == MotionEvent.ACTION_CANCEL ) &&
                    velocity != null ) {
                velocity.recycle();
                velocity = null;
            }
            if( event.getActionMasked() == MotionEvent.ACTION_DOWN ) {
                downX = event.getRawX();
                downY = event.getRawY();
                start = sheetY;
                origin = snap;
                delta = 0;
                intent = 0;
                // Drag from the handle, or from the body only when it is scrolled to the top.
                canDrag = event.getY() < style.dp( 28 ) ||
                        scroll.getScrollY() <= 1;
                // A new tracker is taken on each down, and onTouchEvent reads it on up.
                velocity = VelocityTracker.obtain();
                velocity.addMovement( event );
                // Returning false on down lets the children still receive taps and scrolls.
                return false;
            }
            if( event.getActionMasked() == MotionEvent.ACTION_MOVE &&
                    canDrag ) {
                float y = event.getRawY() - downY;
                float x = event.getRawX() - downX;
                // A drag starts after more than 8dp of vertical movement that is also over 1.2
                // times the horizontal movement. When expanded, only downward drags qualify, so
                // upward swipes keep scrolling the body. Example: dy -30 px with dx 10 at expanded
                // is not captured.
                if( Math.abs( y ) > style.dp( 8 ) &&
                        Math.abs( y ) > Math.abs( x ) * 1.2 &&
                        ( !snap.equals( "expanded" ) || y > 0 ) ) {
                    dragging = true;
                    if( animator != null ) {
                        animator.cancel();
                        animator = null;
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * Once a drag is captured, every event is consumed here; the sheet follows the finger and
         * settles on release.
         */
        @Override public boolean onTouchEvent( MotionEvent event ) {
            if( !dragging ) return super.onTouchEvent( event );
            if( velocity != null ) velocity.addMovement( event );
            if( event.getActionMasked() == MotionEvent.ACTION_MOVE ) {
                delta = event.getRawY() - downY;
                // Keeps the direction of the first move past 8dp for the resolver.
                if( intent == 0f &&
                        Math.abs( delta ) > style.dp( 8 ) )
                    intent = delta;
                // sheetY follows the finger from its value at down; onLayout keeps it between 0
                // and the peek stop.
                sheetY = start + delta;
                requestLayout();
                NativeTransportPage.this.requestLayout();
                return true;
            }
            if( event.getActionMasked() == MotionEvent.ACTION_UP ||
                    event.getActionMasked() == MotionEvent.ACTION_CANCEL ) {
                float speed = 0;
                if( velocity != null ) {
                    velocity.computeCurrentVelocity( 1_000 );
                    speed = velocity.getYVelocity();
                    velocity.recycle();
                    velocity = null;
                }
                // The resolver receives the origin stop, start, total delta, velocity in px/s, the
                // first intent and the three stop positions with screen density. Its result is
                // used on up, while a cancel returns to the origin stop.
                String next = NativeTransportSheetPolicy.resolve( origin, start,
                        delta, speed, intent, stop( "expanded" ), stop( "half" ),
                        stop( "peek" ), getResources().getDisplayMetrics().density );
                dragging = false;
                settle( event.getActionMasked() ==
                                MotionEvent.ACTION_CANCEL ? origin : next,
                        true );
                // Renders any model that was held back during the drag, now that dragging is
                // false.
                applyPending();
                return true;
            }
            // Other actions during a drag, such as extra pointers, are consumed without effect.
            return true;
        }
    }
}

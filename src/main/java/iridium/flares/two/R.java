package iridium.flares.two;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int header_color=0x7f020006;
        public static final int icon=0x7f020000;
        public static final int info_box=0x7f020001;
        public static final int item_name_color=0x7f020007;
        public static final int my_position=0x7f020002;
        public static final int notification_icon=0x7f020003;
        public static final int satellite_name_color=0x7f020004;
        public static final int text_color=0x7f020005;
    }
    public static final class id {
        public static final int aboutContainer=0x7f050000;
        public static final int aboutHtml=0x7f050001;
        public static final int azimuthCenter=0x7f050014;
        public static final int azimuthYou=0x7f050013;
        public static final int dateCenter=0x7f050009;
        public static final int dateYou=0x7f050008;
        public static final int distanceKm=0x7f05000d;
        public static final int distanceMi=0x7f050010;
        public static final int elevationCenter=0x7f050012;
        public static final int elevationYou=0x7f050011;
        public static final int flareAzimuth=0x7f050019;
        public static final int flareDate=0x7f050015;
        public static final int flareDetails=0x7f050005;
        public static final int flareElevation=0x7f050018;
        public static final int flareMagnitude=0x7f050017;
        public static final int flareSatelliteName=0x7f05001a;
        public static final int flareTime=0x7f050016;
        public static final int helpButton=0x7f05001d;
        public static final int latitude=0x7f050007;
        public static final int longitude=0x7f05000a;
        public static final int magnitudeCenter=0x7f05000f;
        public static final int magnitudeYou=0x7f05000e;
        public static final int mainContainer=0x7f05001b;
        public static final int map=0x7f050002;
        public static final int mapButton=0x7f05001c;
        public static final int satelliteName=0x7f050006;
        public static final int theMap=0x7f050003;
        public static final int timeCenter=0x7f05000c;
        public static final int timeYou=0x7f05000b;
        public static final int zoomControls=0x7f050004;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int flare=0x7f030001;
        public static final int flare_list_item=0x7f030002;
        public static final int main=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int menu_about=0x7f040001;
        public static final int menu_back=0x7f040002;
        public static final int menu_alarm=0x7f040003;
        public static final int menu_other_apps=0x7f040004;
        public static final int uri_other_apps=0x7f040005;
        public static final int uri_pro=0x7f040006;
    }
}

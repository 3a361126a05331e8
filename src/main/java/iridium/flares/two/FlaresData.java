/*
 * Downloads a list of Iridium flare predictions for a position, caches it, and fetches extra
 * details for individual flares on request, running each download on its own thread.
 * getMainDetails starts a MainDetails worker in one of three ways: it answers callbacks at once
 * from the cached list, adds them to a download already running, or starts a new download. The
 * worker fetches the page, cuts out the results table, rewrites it into parseable XML, builds
 * Flare objects, stores them and notifies the callbacks. getAdditionalDetails starts an
 * AdditionalDetails worker for each flare that is not yet detailed; the worker scrapes the flare's
 * centre location, altitude, azimuth and time. Worker threads are tracked so cancelDownloads can
 * interrupt them, and the list can be saved to and restored from a Bundle using numbered key
 * suffixes.
 */
package iridium.flares.two;

import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FlaresData implements Resettable {
    /**
     * Cached flare list. Null means it was never downloaded or has been cleared, and that makes
     * getMainDetails start a download.
     */
    private Vector<Flare> flares;
    /**
     * Worker threads still running. Each worker removes itself at the end of run, and
     * cancelDownloads interrupts whatever remains.
     */
    public Vector<Thread> threads = new Vector<Thread>();
    /**
     * The worker for the download in progress, or null when no download is running.
     */
    private MainDetails mainDetailsDownloader;
    /**
     * True from the MainDetails constructor until its run has notified its callbacks. It is read
     * and written under the FlaresData monitor and tells getMainDetails to join the running
     * download instead of starting another.
     */
    private boolean callbacksCanBeAdded = false;

    public FlaresData() {
        Global.log(" -> " + Global.getCurrentMethod());
        Global.log("<-  " + Global.getCurrentMethod());
    }

    /**
     * Reads the keys written by onSaveInstanceState using the same suffix chain: this object owns
     * suffix, and each Flare restores from the next suffix returned by the one before it. The
     * return value is the first unused suffix, so callers can chain further objects. For example,
     * suffix 3 with two flares reads flaresExist3 and flaresSize3, then restores the flares from
     * suffix 4 onward.
     */
    public int onRestoreInstanceState(Bundle savedInstanceState, int suffix) {
        Global.log(" -> " + Global.getCurrentMethod());
        int newSuffix = suffix + 1;
        // When the flag is false, the field keeps whatever value it already had.
        if (savedInstanceState.getBoolean("flaresExist" + suffix)) {
            flares = new Vector<Flare>();
            int size = savedInstanceState.getInt("flaresSize" + suffix);
            for (int i = 0; i < size; i++) {
                Flare flare = new Flare();
                newSuffix = flare.onRestoreInstanceState(savedInstanceState, newSuffix);
                flares.add(flare);
            }
        }
        Global.log("<-  " + Global.getCurrentMethod());
        return newSuffix;
    }

    /**
     * Writes keys in exactly the order onSaveInstanceState's counterpart reads them. The size key
     * and the flares' suffixes must line up or restoration reads the wrong keys.
     */
    public int onSaveInstanceState(Bundle outState, int suffix) {
        Global.log(" -> " + Global.getCurrentMethod());
        int newSuffix = suffix + 1;
        if (flares != null) {
            outState.putBoolean("flaresExist" + suffix, true);
            // Holding the vector's lock keeps the saved size equal to the number of flares
            // written, because other Vector operations wait for it.
            synchronized (flares) {
                outState.putInt("flaresSize" + suffix, flares.size());
                for (Flare flare : flares) {
                    newSuffix = flare.onSaveInstanceState(outState, newSuffix);
                }
            }
        } else {
            outState.putBoolean("flaresExist" + suffix, false);
        }
        Global.log("<-  " + Global.getCurrentMethod());
        return newSuffix;
    }

    public Vector<Flare> getFlares() {
        return flares;
    }

    /**
     * Every callback eventually receives a list: at once on the calling thread when cached,
     * otherwise from the worker thread once its download finishes.
     */
    public void getMainDetails(Position myPosition, Vector<PrimaryCallback> callbacks, ErrorHandler errorHandler) {
        Global.log(" -> " + Global.getCurrentMethod());
        if (flares == null) {
            //If not already downloading then create, add callbacks and download. Otherwise add callbacks to the current download.
            synchronized (this) {
                // The worker notifies its callbacks while holding this same monitor, so callbacks
                // added here go into the worker's vector before it loops over that vector.
                if (callbacksCanBeAdded) {
                    mainDetailsDownloader.addCallbacks(callbacks);
                } else {
                    // The MainDetails constructor sets callbacksCanBeAdded, re-entering the
                    // monitor already held here.
                    mainDetailsDownloader = new MainDetails(myPosition, callbacks, errorHandler);
                    Thread mainDetailsThread = new Thread(mainDetailsDownloader);
                    mainDetailsThread.start();
                    threads.add(mainDetailsThread);
                }
            }
        } else {
            for (PrimaryCallback callback : callbacks) {
                callback.processFlares(flares);
            }
        }
        Global.log("<-  " + Global.getCurrentMethod());
    }

    /**
     * The parameter flares shadows the field; any list may be passed. A detailed flare is answered
     * on the calling thread. progressCallback runs once for every flare that completes, whether it
     * was answered directly or by a worker.
     */
    public void getAdditionalDetails(Vector<Flare> flares, Vector<SecondaryCallback> callbacks, Runnable progressCallback, ErrorHandler errorHandler) {
        Global.log(" -> " + Global.getCurrentMethod());
        for (Flare flare : flares) {
            if (!flare.isDetailed()) {
                AdditionalDetails additionalDetails = new AdditionalDetails(flare, callbacks, progressCallback, errorHandler);
                Thread additionalDetailsThread = new Thread(additionalDetails);
                additionalDetailsThread.start();
                threads.add(additionalDetailsThread);
            } else {
                for (SecondaryCallback callback : callbacks) {
                    callback.processFlare(flare);
                }
                if (progressCallback != null) {
                    progressCallback.run();
                }
            }
        }
        Global.log("<-  " + Global.getCurrentMethod());
    }

    /**
     * Called by each worker as its last step.
     */
    public void removeThread(Thread thread) {
        threads.remove(thread);
    }

    /**
     * Iterates a copy so workers removing themselves do not disturb the loop. A worker notices the
     * interrupt in getHtml's read loop, which then throws a silent IridiumException.
     */
    public void cancelDownloads() {
        for (Thread thread : new Vector<Thread>(threads)) {
            thread.interrupt();
        }
        threads.clear();
    }

    /**
     * Clears the vector before dropping it, so anyone still holding the list from getFlares sees
     * it empty.
     */
    @Override
    public void cleanUp() {
        cancelDownloads();
        if (flares != null) {
            flares.clear();
            flares = null;
        }
    }

    /**
     * Replaces the thread list without interrupting its threads, and forgets the cached flares.
     */
    @Override
    public void reInitialize() {
        threads = new Vector<Thread>();
        flares = null;
    }

    @Override
    public String toString() {
        return flares.toString();
    }

    /**
     * Reads the whole response in chunks of up to 1024 bytes, decoding each chunk with the
     * platform default charset and appending it.
     */
    private String getHtml(String htmlAddress) throws MalformedURLException, IOException, IridiumException {
        Global.log(" -> " + Global.getCurrentMethod());
        URL iridiumURL = new URL(htmlAddress);
        InputStream htmlStream = iridiumURL.openStream();
        StringBuilder sbHtml = new StringBuilder();
        byte[] cbFile = new byte[1024];
        try {
            while (true) {
                int nRead = htmlStream.read(cbFile);
                if (nRead == -1) {
                    break;
                }
                // Checked after each read that returned data. Thread.interrupted also clears the
                // flag, and the exception is marked silent.
                if (Thread.interrupted()) {
                    IridiumException ex = new IridiumException("The thread was interrupted.");
                    ex.setSilent(true);
                    throw ex;
                }
                String fileBit = new String(cbFile, 0, nRead);
                sbHtml.append(fileBit);
            }
        } finally {
            // Closes the stream on both the normal and the exceptional exit.
            htmlStream.close();
        }
        String htmlString = sbHtml.toString();
        Global.log("<-  " + Global.getCurrentMethod());
        return htmlString;
    }

    /**
     * Fetches and fills in the details of one flare on its own thread, then notifies the secondary
     * callbacks.
     */
    class AdditionalDetails implements Runnable {
        private Flare flare;
        private Vector<SecondaryCallback> callbacks;
        private Runnable progressCallback;
        private ErrorHandler errorHandler;

        public AdditionalDetails(Flare flare, Vector<SecondaryCallback> callbacks, Runnable progressCallback, ErrorHandler errorHandler) {
            this.flare = flare;
            this.callbacks = callbacks;
            this.progressCallback = progressCallback;
            this.errorHandler = errorHandler;
        }

        /**
         * When an IridiumException occurs, the error handler gets it and no callbacks or progress
         * run. The thread is removed from the list in both cases.
         */
        public void run() {
            Global.log(" -> " + Global.getCurrentMethod());
            try {
                //Get flare details
                getDetails(flare);

                //Callbacks
                for (SecondaryCallback callback : callbacks) {
                    callback.processFlare(flare);
                }
                if (progressCallback != null) {
                    progressCallback.run();
                }
            } catch (IridiumException e) {
                errorHandler.processError(e);
            }
            removeThread(Thread.currentThread());
            Global.log("<-  " + Global.getCurrentMethod());
        }

        /**
         * Locks the flare so two workers for the same flare cannot both download it; the second
         * finds it detailed and returns. IOException is wrapped with the flare's id.
         */
        public void getDetails(Flare flare) throws IridiumException {
            Global.log(" -> " + Global.getCurrentMethod());
            try {
                synchronized (flare) {
                    if (!flare.isDetailed()) {
                        getFlareDetails(flare);
                        flare.setDetailed(true);
                    }
                }
            } catch (IOException ex) {
                throw new IridiumException("There was a problem getting details for the flare " + flare.toStringId() + ".", ex);
            }
            Global.log("<-  " + Global.getCurrentMethod());
        }

        //Information present on the webpage www.heavens-above.com
        public void getFlareDetails(Flare flare) throws IOException, IridiumException {
            Global.log(" -> " + Global.getCurrentMethod());
            //Get html
            String address = Global.MAIN_URL + flare.getFlareDetailsHref();
            String htmlString = getHtml(address);

            //Parse html
            {
                String html = htmlString;
                //Parse flare details
                flare.getFlareAtCenter().setDistanceToCenter(0);

                //Parse flare centre location
                String tempString;
                tempString = html;
                {
                    //Latitude
                    tempString = tempString.substring(tempString.indexOf("Flare centre is at: </td>") + "Flare centre is at: </td>".length());
                    tempString = tempString.substring(0, tempString.indexOf("</td>")).replaceFirst("<td.*>", "").trim();
                    double latitude = Double.parseDouble(tempString.split("[^0-9\\.]")[0]);
                    if (tempString.charAt(tempString.indexOf(',') - 1) == 'S') {
                        latitude = -(latitude);
                    }
                    //Longitude
                    tempString = tempString.substring(tempString.indexOf(", ") + ", ".length()).trim();
                    double longitude = Double.parseDouble(tempString.split("[^0-9\\.]")[0]);
                    //West should be given a negative value
                    if (tempString.charAt(tempString.length() - 1) == 'W') {
                        longitude = -(longitude);
                    }
                    Position flareCenterLocation = new Position(latitude, longitude);
                    flare.getFlareAtCenter().setLocation(flareCenterLocation);
                }

                //Parse altitude
                tempString = html;
                {
                    // Each "+ 1" steps only past the '<', so the next indexOf finds the following
                    // cell. The value is read from the second cell opening after the label, up to
                    // the next tag.
                    tempString = tempString.substring(tempString.indexOf("Altitude:") + "Altitude:".length());
                    tempString = tempString.substring(tempString.indexOf("<td") + 1);
                    tempString = tempString.substring(tempString.indexOf("<td") + 1);
                    tempString = tempString.substring(tempString.indexOf(">") + 1);
                    String altitudeString = tempString.substring(0, tempString.indexOf("<")).trim().split("[^0-9\\.]")[0];
                    // The leading numeric run must be a whole number, because parseInt rejects a
                    // decimal point.
                    flare.getFlareAtCenter().setElevation(Integer.parseInt(altitudeString));
                }

                //Parse azimuth
                tempString = html;
                {
                    // Same two-cell skip as the altitude block, under the Azimuth link label.
                    tempString = tempString.substring(tempString.indexOf("Azimuth</a>:") + "Azimuth</a>:".length());
                    tempString = tempString.substring(tempString.indexOf("<td") + 1);
                    tempString = tempString.substring(tempString.indexOf("<td") + 1);
                    tempString = tempString.substring(tempString.indexOf(">") + 1);
                    String azimuthString = tempString.substring(0, tempString.indexOf("<")).trim().split("[^0-9\\.]")[0];
                    flare.getFlareAtCenter().setAzimuth(Integer.parseInt(azimuthString));
                }

                //Parse date, time
                String timeStr;
                String dateStr;
                tempString = html;
                {
                    //Time of peak brightness
                    tempString = tempString.substring(tempString.indexOf("Time:") + "Time:".length());
                    tempString = tempString.substring(tempString.indexOf("<td") + 1);
                    tempString = tempString.substring(tempString.indexOf("<td") + 1);
                    tempString = tempString.substring(tempString.indexOf(">") + 1);
                    timeStr = tempString.substring(0, tempString.indexOf("<"));
                    //Date
                    tempString = html;
                    // The date is taken from the first plain "<td>" after its label.
                    tempString = tempString.substring(tempString.indexOf("Date:") + "Date:".length());
                    tempString = tempString.substring(tempString.indexOf("<td>") + "<td>".length());
                    dateStr = tempString.substring(0, tempString.indexOf("<")).trim();

                    // Date and time are joined with one space into the string that setDateTimeLong
                    // parses.
                    flare.getFlareAtCenter().setDateTimeLong(dateStr + " " + timeStr);
                }
            }
            Global.log("<-  " + Global.getCurrentMethod());
        }

        /**
         * Builds an id from the flare's date and satellite name joined by an underscore.
         */
        public String getFlareId(Flare flare) throws IridiumException {
            return flare.getDate() + "_" + flare.getSatelliteName();
        }

        private void writeFile(String fileName, String fileContents) throws IOException {
            Global.log(" -> " + Global.getCurrentMethod());
            BufferedWriter writer = new BufferedWriter(new FileWriter(new File(fileName)));
            writer.write(fileContents);
            writer.close();
            Global.log("<-  " + Global.getCurrentMethod());
        }
    }

    /**
     * Downloads and parses the flare list for one position on its own thread, collecting callbacks
     * until it has notified them.
     */
    class MainDetails implements Runnable {
        private Position position;
        private Vector<PrimaryCallback> callbacks;
        private ErrorHandler errorHandler;

        /**
         * The flag is set while getMainDetails already holds the outer monitor, so no second
         * download can start between creation and start.
         */
        public MainDetails(Position position, Vector<PrimaryCallback> callbacks, ErrorHandler errorHandler) {
            this.position = position;
            this.callbacks = callbacks;
            this.errorHandler = errorHandler;
            synchronized (FlaresData.this) {
                callbacksCanBeAdded = true;
            }
        }

        /**
         * Adds to the vector passed to the constructor, which run later iterates under the outer
         * monitor.
         */
        public void addCallbacks(Vector<PrimaryCallback> callbacks) {
            Global.log(" -> " + Global.getCurrentMethod());
            this.callbacks.addAll(callbacks);
            Global.log("<-  " + Global.getCurrentMethod());
        }

        /**
         * When fetching or parsing fails, the error handler gets the exception and flares stays
         * null. That null is still stored and passed to every callback, so callbacks must accept
         * null.
         */
        public void run() {
            Global.log(" -> " + Global.getCurrentMethod());

            //Get flares
            Vector<Flare> flares = null;
            try {

                //Get iridiumTable
                double latitude = position.getLatitude();
                double longitude = position.getLongitude();
                double altitude = position.getAltitude();
                // Short, non-daylight display name of the device's default time zone, URL-encoded
                // before it goes in the query.
                String timezoneString = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
                // Position latitude, longitude and altitude are sent as query parameters together
                // with a fixed Dur value and a fixed location name.
                String url = "http://www.heavens-above.com/iridium.asp?Dur=7&lat=" + latitude + "&lng=" + longitude + "&loc=" + "Unnamed+Location" + "&alt=" + altitude + "&tz=" + Uri.encode(timezoneString);
                String flareXml = getMainDetails(url);

                //Parse the html xml
                flares = getFlares(flareXml, position);

            } catch (IOException e) {
                errorHandler.processError(e);
            } catch (IridiumException e) {
                errorHandler.processError(e);
            }
            // Stored before notifying, so later getMainDetails calls use the cached list.
            FlaresData.this.flares = flares;
            synchronized (FlaresData.this) {
                for (PrimaryCallback callback : callbacks) {
                    callback.processFlares(flares);
                }
                // Cleared in the same locked block as the notification, so a later call either
                // joins before this point or starts a fresh download.
                callbacksCanBeAdded = false;
                mainDetailsDownloader = null;
            }
            removeThread(Thread.currentThread());
            Global.log("<-  " + Global.getCurrentMethod());
        }

        /**
         * Pipeline: fetch the page, cut out the results table, then rewrite it into XML that
         * getFlares can parse.
         */
        public String getMainDetails(String iridiumMainDetailsURL) throws IOException, IridiumException {
            Global.log(" -> " + Global.getCurrentMethod());
            //heavens-above Website version
            String htmlString = getMainDetailsFromWebsite(iridiumMainDetailsURL);
            String htmlTableString = getHtmlTable(htmlString);

            //heavens-above Website version
            htmlTableString = getHtmlXml(htmlTableString);

            Global.log("<-  " + Global.getCurrentMethod());
            return htmlTableString;
        }

        /**
         * Alternative source that reads a saved page from disk in place of the network.
         */
        public String getMainDetailsFromTestData(String testHtmlFileName) throws IOException {
            Global.log(" -> " + Global.getCurrentMethod());
            String htmlTableString = readFile(testHtmlFileName);
            Global.log("<-  " + Global.getCurrentMethod());
            return htmlTableString;
        }

        public String getMainDetailsFromWebsite(String iridiumURL) throws IOException, IridiumException {
            //Gets html from iridiumURL
            Global.log(" -> " + Global.getCurrentMethod());
            String htmlString = getHtml(iridiumURL);
            Global.log("<-  " + Global.getCurrentMethod());
            return htmlString;
        }

        /**
         * Keeps the text from the exact opening tag through the first following "</table>",
         * inclusive. If the end tag starts at index 100 of the cut string, the result is its first
         * 108 characters. An IOException is thrown when either tag is missing.
         */
        private String getHtmlTable(String html) throws IOException {
            //Get html table string
            Global.log(" -> " + Global.getCurrentMethod());
            String table;
            int tableIndexStart = html.indexOf("<table BORDER CELLPADDING=5>");
            if (tableIndexStart < 0) {
                throw new IOException("Could not parse the html.");
            } else {
                String tableString = html.substring(tableIndexStart);
                int tableIndexEnd = tableString.indexOf("</table>");
                if (tableIndexEnd < 0) {
                    throw new IOException("Could not parse the html.");
                } else {
                    tableString = tableString.substring(0, tableIndexEnd + "</table>".length());
                }
                table = tableString;
            }
            Global.log("<-  " + Global.getCurrentMethod());
            return table;
        }

        /**
         * Rewrites the table into well-formed XML for the DOM parser: tag names in lower case,
         * ampersands escaped, align attributes and line breaks removed.
         */
        private String getHtmlXml(String html) {
            //Get xml for parsing from html
            Global.log(" -> " + Global.getCurrentMethod());
            String htmlXml = html;
            htmlXml = htmlXml.replaceAll("<table BORDER CELLPADDING=5>", "<table>");
            htmlXml = htmlXml.replaceAll("<A  HREF=", "<a href=");
            htmlXml = htmlXml.replaceAll("<A>", "<a>");
            htmlXml = htmlXml.replaceAll("</A>", "</a>");
            htmlXml = htmlXml.replaceAll("<TH>", "<th>");
            htmlXml = htmlXml.replaceAll("</TH>", "</th>");
            // Order matters here: every & is escaped first, then numeric character references are
            // restored. For example, "a&b" becomes "a&amp;b", while "&#123;" becomes "&amp;#123;"
            // and then "&#123;" again.
            htmlXml = htmlXml.replaceAll("&", "&amp;");
            htmlXml = htmlXml.replaceAll("&amp;#", "&#");
            htmlXml = htmlXml.replaceAll("<td align=[^>]*>", "<td>");
            htmlXml = htmlXml.replaceAll("<br>", "");
            Global.log("<-  " + Global.getCurrentMethod());
            return htmlXml;
        }

        /**
         * Joins the lines without their line terminators.
         */
        private String readFile(String filePath) throws IOException {
            Global.log(" -> " + Global.getCurrentMethod());
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new FileReader(new File(filePath)));
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
            reader.close();
            Global.log("<-  " + Global.getCurrentMethod());
            return text.toString();
        }

        private void writeFile(String fileName, String fileContents) throws IOException {
            Global.log(" -> " + Global.getCurrentMethod());
            BufferedWriter writer = new BufferedWriter(new FileWriter(new File(fileName)));
            if (fileContents != null) {
                writer.write(fileContents);
            }
            writer.close();
            Global.log("<-  " + Global.getCurrentMethod());
        }

        /**
         * A parser or IO failure aborts the whole list as an IridiumException. An IridiumException
         * on a single row goes to the error handler, and that row is skipped.
         */
        private Vector<Flare> getFlares(String flaresXml, Position location) throws IridiumException {
            //Get flares from xml
            Global.log(" -> " + Global.getCurrentMethod());

            Vector<Flare> flares = new Vector<Flare>();

            //Parse the xml
            try {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document document = dBuilder.parse(new InputSource(new StringReader(flaresXml)));
                document.getDocumentElement().normalize();
                NodeList rows = document.getElementsByTagName("tr");//Row 0 is the table heading
                for (int i = 1; i < rows.getLength(); i++) {
                    try {
                        //Get flare properties and add a new Flare
                        NodeList cells = rows.item(i).getChildNodes();
                        // Columns in order: date, time with a details link, magnitude, altitude,
                        // azimuth, distance to centre, magnitude at centre, and satellite name
                        // with its link.
                        int j = 1;//0 is #text
                        String dateString = cells.item(j++).getFirstChild().getNodeValue();
                        // The time cell holds an anchor: its text is the time and its href locates
                        // the flare details page later used by AdditionalDetails.
                        String timeString = cells.item(j).getFirstChild().getFirstChild().getNodeValue();
                        String flareDetailsHref = cells.item(j++).getFirstChild().getAttributes().getNamedItem("href").getNodeValue();
                        String magnitudeString = cells.item(j++).getFirstChild().getNodeValue();
                        String altitudeString = cells.item(j++).getFirstChild().getNodeValue();
                        // Keeps the leading number only, so "45° NNE" becomes "45".
                        String azimuthString = cells.item(j++).getFirstChild().getNodeValue().trim().split("[^0-9\\.]")[0];//Remove non-numeric characters e.g. "NNE", "~"
                        String distanceToCenterString = cells.item(j++).getFirstChild().getNodeValue();
                        String magnitudeAtCenterString = cells.item(j++).getFirstChild().getNodeValue();
                        String satelliteNameString = cells.item(j).getFirstChild().getFirstChild().getNodeValue();
                        String satelliteDetailsHref = cells.item(j++).getFirstChild().getAttributes().getNamedItem("href").getNodeValue();

                        Flare flare = new Flare();
                        flare.setDateTimeShort(dateString, timeString);
                        flare.setFlareDetailsHref(flareDetailsHref);
                        flare.setMagnitude(Integer.parseInt(magnitudeString));
                        flare.setAzimuth(Integer.parseInt(azimuthString));
                        flare.setElevation(Integer.parseInt(altitudeString));
                        // Drops any unit after the first space, so "12.3 km" becomes 12.3; a value
                        // with no space is used whole.
                        int spaceIndex = distanceToCenterString.indexOf(' ');
                        if (spaceIndex >= 0) {
                            distanceToCenterString = distanceToCenterString.substring(0, spaceIndex);
                        }
                        flare.setDistanceToCenter(Double.parseDouble(distanceToCenterString));
                        flare.setSatelliteName(satelliteNameString);
                        flare.setSatelliteDetailsHref(satelliteDetailsHref);
                        flare.setLocation(location);

                        // The centre flare gets the magnitude at centre and the same satellite
                        // name; its location, altitude, azimuth and time are filled in later by
                        // AdditionalDetails.
                        Flare flareAtCentre = flare.getFlareAtCenter();
                        flareAtCentre.setMagnitude(Integer.parseInt(magnitudeAtCenterString));
                        flareAtCentre.setSatelliteName(satelliteNameString);//Set the satellite name
                        flare.setFlareAtCenter(flareAtCentre);
                        flares.add(flare);
                    } catch (IridiumException e) {
                        errorHandler.processError(e);
                    }
                }
            } catch (SAXException e) {
                throw new IridiumException("Could not get the flares.", e);
            } catch (ParserConfigurationException e) {
                throw new IridiumException("Could not get the flares.", e);
            } catch (IOException e) {
                throw new IridiumException("Could not get the flares.", e);
            }
            Global.log("<-  " + Global.getCurrentMethod());
            return flares;
        }
    }
}

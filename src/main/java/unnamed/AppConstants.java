/*
 * Shared static settings for the app: two flags fixed once from the device API level when the
 * class loads, several lists of hex strings, two permission arrays, a list of MIME types and one
 * encoded value. Lists built straight from Arrays.asList are fixed-size, while those copied into a
 * new ArrayList can grow and shrink. Every field is public, static and final, but final only pins
 * the reference, so the contents of the resizable lists and of the arrays can still be changed by
 * any caller, and that change is seen everywhere.
 */
package unnamed;

import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppConstants {

    /**
     * True on API 23 (M) and above, the levels where dangerous permissions have to be granted at
     * runtime; older devices get false.
     */
    public static final boolean hasRuntimePermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    /**
     * Picks 1000 ms on API 16 (JELLY_BEAN) and above and 1500 ms below that, so a device on API 15
     * gets 1500.
     */
    public static final int timeoutMillis = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? 1000 : 1500;

    /**
     * Arrays.asList gives a fixed-size list backed by the array: set works, but add or remove
     * throws UnsupportedOperationException. Holds two entries.
     */
    public static final List<String> hexStringsA = Arrays.asList(
            "7fa7d3050d63d234be4740ebec5f06d3575ae0f574e7483986d9ee110467e0391d3d501cb401ded05f",
            "239a53e2c0ea01d39a774094a0c90bc1fa0a4c7dcdc0a7a8dc8ba4dcf0e4676fd94047d8dd030e6878"
    );

    /**
     * Fixed-size like hexStringsA, with five entries of different lengths, so code that reads them
     * must not assume one length.
     */
    public static final List<String> hexStringsB = Arrays.asList(
            "7d651e5c4eaf3905435b3fc8f576467e9f1bbf3ab4b06118b480ebd8aa04dcd1c3",
            "95e6b24aeecd8622bdb8aca85ca011ae6bb375524a11721153081625100804e401b507c3",
            "daa5458c0c16040bb846ff18d02df314b3aaaf8d672eec1bf410c3aa33c18ae5f0c5661100334db22fc6866f36fa1c688ba7844209df59e59ba354e67a02ba9e6c",
            "38271f4966ac4e28315e753934405446bd5fe6d80d96b08df5a54a460a083b9b33ee99fcc44e53f874f47f23089baa0eaf80fc8927824ac577c8db93e2f58608f27f3f46fc6f2f8dbf00bc744c",
            "3238f057509e5fdc3bad0b14a5bef05a24bf4d6e9028964d65ceaa73c67eec9e9da419fa876d2a238f94303f77810daa4f89f76791010950a6"
    );

    /**
     * Copying into an ArrayList makes this list resizable, so entries can be added or removed at
     * runtime. It starts with 13 entries; the blank line inside the literal adds nothing.
     */
    public static final List<String> hexStringsC = new ArrayList<>(Arrays.asList(

            "7db349e5f069cfca1ba1fb498d9b7e6e81005ba284d8e5f3dcdcdfbe486a0bf78eac4b0e88b9d818e96e3b0bfe5842ee7d097cec40869d3b353f096fc759f564e13c4951eab346373523060c7d5c8b089cdc6ed621891a424004f83dc9",
            "16f91f5ca8f0477ca3eb1b2dd888ff5e6f6a7f76cb59813cbe5ce8cf1ab4947cf663ad0bd58bbfd55c98ef2305da9e11f9a16afc3d3637f47a69a1adbd46eaab7892c5afde1357580057da926882a42c943e870cd73ee8579f6810b23602bb1101",
            "4c18abc179687057d53ad1e9aeedfb357f1d150635030726648cee670578887038d33d9d5ead3338eb30e4007b522566b1e88bec75545e24828833ee6e53b47a5718dab00a71834bd3656765204f027ed71cb89a8c20014b287be5f6ae02102fd9",
            "0d3cae5c14da9ad971cd2d97a79858847df1da46d0f00fc55c81c75b880a43f564dddbd07c0e39a54b00cb99ad8392fce3e94b5bcaf3e74a02c4b61dc030c306cd148fb77f7462da600408ddf75ef295ac1a4cf56c5bd2a92904527860044015e1",
            "b7897dd2ced861575d69eb77abf8dc85b041179d73600b126252349d88668885317b6c3a5cbe0cdc5fbbe291944daa213b19654a22bf61ca7024c86273329f55defa497c89eeb3d70073fb40b0edb607d333e684bea8e43ff9fe49cba404519d33",
            "a08c10c4873aa279ef2342768eeb879de375e0d03ae9b9628344617e47db216813a235a79abbfd48e4976563dd1143c5097942e8ef90c423233168f0494d22c4745336df0d9207a6875f7e6411ce24f5b3caf31fcaf396fe0f3834e82d024c0032",
            "fa1c6d0d90379bcb9f79731dae3fc468894677fd44e23303d7b15bd25fbd1f713d8a663e50f4122ce2b933ce81bf7fbd683b2c28efafad06422fc4413944eba22cd183a27c61d6b9ca50d7e74a05d74bc24ec36d747796af492c1f4163038928b2",
            "97c2b0894da5ea46cd1a609ae9a70b64b9d2dc8adf9e3ebc1bee4cc1b6d90b4df4e270bff84081cbe11a5043d1e1bd5dcf425c1b6a0d1deec34424bbbb14d7a28389e63fd47627862103d04f0e2f99bb72d0933cde2d9a245c45c40041059a18bb",
            "d718567ffcaea4bc290ada771c846b5c497598802b6274700f9136b2952a39d51eee3830803fd4c5ce9b584adf22c87842960d4e649c27ddc67fe60290360d74fdefcaa69c273663e1a0e2e58db1f924923c50499f8e7c6b9a82c35c55004ae0fe",
            "5af1586ca020a279996e4c66599ba55083eba4e39a03b1db42357bd5a0dfdbdfb0bde159872806e9ec0307e0e8f374e856f923c2bc8945202a69f8db9293458308e36327ece2ca1516e4ae46812ce2ed7ad919e2a1f5ff9ef42ba70df404adcae0",
            "ef13b19afb18196ec92fd64f8ea3760b5508125a00bd2eb67031881d51b4fb2a00b4fb19a07ec4a934f231497b6d668fc780af7a131c37bc3adf8e62010f7bb732e6c59ec5f50324cf0b7157a79b658a0219221fb9bc14e0eaa650c3120406ef33",
            "102cffdcae2dd71adfcf3be5e1d7ed08c9dc82b3c2ccce759369ed7544763dea1d0f1194065a5d71f2284e055e74b4588687fc9e065b0af7cb8c1a31c7d0e94c9e97dd03798e9e612316990cad1a8b125448aaeda1c5c55f81118043ce03ba643d",
            "5a73e3ee51c1c0ce981d2ce874aad31a45922438c545ad8e0154475f3e59447789ac070a3823ffee52faee8199b20ded6ded234b54740da55cca1d07b547d921ca3343ccbba894630f7efaf700af5c913c0975cc4009950eaa922f6f8905eda5f7"
    ));

    /**
     * Resizable list of three entries, and all three also appear in hexStringsE.
     */
    public static final List<String> hexStringsD = new ArrayList<>(Arrays.asList(
            "4f8143a86c0e47ddc7f069ba2401c47cd2",
            "416594ac94a443c417f25840a801d8f3cd",
            "19d7f5be6ecec32eb514f5313d5ce728dd298c56369032a2eac7fffd56486b37ca435d54e428f91055bdf8df2b158edf3bcfe96381e90755a27940c08107795a1b358279a6e463485ca3ba8469546939f563079e994f1df0aab08abd294a0e411d10ca38d970af89196fe82219041f33d1"
    ));

    /**
     * Resizable list of 23 entries in three lengths. One value occurs twice, as the 7th and 21st
     * entries, so size counts both and indexOf returns the earlier one.
     */
    public static final List<String> hexStringsE = new ArrayList<>(Arrays.asList(
            "cf74f0dbd1a7b4777d1ad45b7000c03808",
            "4f8143a86c0e47ddc7f069ba2401c47cd2",
            "416594ac94a443c417f25840a801d8f3cd",
            "342e35c955ff9c32e07a1e7c56020d473d",
            "ae546030a369eeb52586b713e8004d0480",
            "2437115b94a2dff376d6a73ccc01cdf595",
            "bfdd5502f1d3c32354a1ba9d890194dd60",
            "614fe34c83b00bed6329d98030018fa191",
            "88838a93616fef6b00148eb6590252e4ef",
            "64182a80ccb76a7bd94c12033c014790bc",
            "43ec2bd0ba02f0db249d0cba07014d4ed4",
            "b91fdbdee776d1fb5dc3ebf39905945e27",
            "2ed9b2741259a95400a2bc83dd023a8866",
            "63c95f5462be0ec112e19e432904de9660",
            "ceb89621d8487a5801f16470",
            "19d7f5be6ecec32eb514f5313d5ce728dd298c56369032a2eac7fffd56486b37ca435d54e428f91055bdf8df2b158edf3bcfe96381e90755a27940c08107795a1b358279a6e463485ca3ba8469546939f563079e994f1df0aab08abd294a0e411d10ca38d970af89196fe82219041f33d1",
            "db9a8e0b69fbc50101e2b06c",
            "92c619345ffc869c3ed221f4560305e3fd",
            "b7539c500cfebcaf03e037df",
            "4fa14c8e6b7378b84540c0da6c003dd492",
            "bfdd5502f1d3c32354a1ba9d890194dd60",
            "ff64cc8684b7f215f74d9bd1b8036e522a",
            "8582fee0a6fdbd7c4e9ad4d1590493cdf6"

    ));

    /**
     * Resizable list that starts with a single entry.
     */
    public static final List<String> hexStringsF = new ArrayList<>(Arrays.asList(
            "958b2ac9a12d348e6f93890aeb209477d7ce9426bd331d51d5b5b0255e03cb15fa"
    ));

    /**
     * Resizable list that starts with 15 entries.
     */
    public static final List<String> hexStringsG = new ArrayList<>(Arrays.asList(
            "9e5fa85bc341bef01fc36fab44aa6da05076e70f7485d21f8a81510924a70e5002bdc1defb08de7555b1e390fc22053c892399ad714ed750d002222d30",
            "bd434d492a883dca8954ade1d89067a99a32246da810dae08b58974636a823b5d6aad6906a2ed30ee1be0986583d006b29775c7d3e6386c80903c49dc7",
            "6e6147f9df4a4d0f458e9ef94256ea1d8391852fef639b1f4c7848e9c5793db50176bc9b6221375e494b53e56e5a1bd0c6d5ac8ee24ef338b0002c2b63",
            "9deaee39dd15cef7bd4506f83121974a77691e0e6b7021831fd93253674865f590203500e10e5fb87bd8e02409a1e1a87109501714aa10a190004d7ccd",
            "1d02681c996cd718b96674df8cc3b790d0d9be937bdd0f82612f68a9ff887ef14c994aa794cb657a32289177012420a06e8de45b8cd92649ef0174a3fc",
            "f3c72064c581a624c1e3505ad11f43ed61ca3974f488ad6755039eaa6bd7a6ca9abdcf84af1d3510ca561b35f0a4b3d2a7fd842988b6219f8d020b1ccb",
            "7e33b1159b51f7d3899893117e99488033506847680933735e645bf3224ea5cd611cecff30aa5683ae0e15d0c1332509101fa95ce58c6594a30363681f",
            "e6f3cc5125b9cb684a0adc50c3773e57cc8a0fd39378d7dde9e44d3f5e0b7fa7a4638a234a413ce61536037efc53b56530928cdc9bb6bbdb970540cbf9",
            "62a959de68abc6512970830ab34c4815e5d7a8d4248edc8cd03924b346e6a940e42cd798614c8c3b67bedefb9b676688a75d9e1f4909cc423c01af4f08",
            "80af38eb3864092cb3009d2ed336b7666529c1765293f168bd45bf8a0416ababd360cc0abe5337e05ccea142a9fef1b9a25f45dad4d4e9f3010174616a",
            "87599aa115dafbca87107f7366fd6bd6e8e21fb86f3408751f47ad2e5414e8f87dd984c98f6262dab584df02d14998ad61312262ab6e7139d20450349d",
            "ae0e8c584f4f32ef7a93c13bbc564827da82524b1be371c3ee6dc843b56b96130c0c75ed80055339cb3dc2ba194feca80077d16500d41fa46705a3a74b",
            "f9b64b5e40064053533e854333fe6e5fedbc656940081fd0429cec9b1666c35dd1dd33f32fe7141b7307eb81d9a79b42eb26e692cf74bc4c6905a9dcbd",
            "b0952c170441e9812bde59c5e71c4aa28d9ffe2496226020280c5050a54299f3ff3f477849d49372a04c3f41cdf3a28d4ecd0e71f606e9c35705d572bf",
            "66d37e1edcb349019fa99cfcfcb2338f98451daba6a20b7488f472282bcaba95a666e56afd24e56bac6df9854aecc982d0e0d654909c10f620004cc656"
    ));

    /**
     * Resizable list that starts with two entries.
     */
    public static final List<String> hexStringsH = new ArrayList<>(Arrays.asList(
            "af1112441c9142bf02129b6cc88efe6d16d305f43ecffc2b1e2aab437ce27c2ffade1f50f2da26cc280a4b12378d6813b6105161113c55232c3d712ac22919c075304b0c8b082ea915d2c6ad46f085c36998aa30b2141efdbecc5ab2a27305ca3bde",
            "9c8bcc8c3c54d669e5753d9bf2f595a523a78c38e2007fc2edb6169ab9be99f040d3edc84e96a77e3219eeadea192b36f7e4ffe9d2c350cac255dbc56200af0b0ed8c5593f0097ace8"
    ));

    /**
     * Holds the read and write external-storage permissions. The array elements can be reassigned
     * even though the field is final.
     */
    public static final String[] storagePermissions = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Same two permissions in the same order as storagePermissions, but a separate array, so ==
     * between them is false while Arrays.equals is true.
     */
    public static final String[] storagePermissionsAlt = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Twelve MIME types, kept as exact strings. contains on this list is case-sensitive, so a
     * lookup must match the case written here, as in "application/x-mpegURL".
     */
    public static final List<String> mediaMimeTypes = new ArrayList<>(Arrays.asList(
            "application/zip",
            "application/x-7z-compressed",
            "application/x-rar-compressed",
            "application/vnd.android.package-archive",
            "audio/aac",
            "audio/mp4",
            "audio/mpeg",
            "video/webm",
            "video/mp4",
            "application/mp4",
            "application/vnd.apple.mpegurl",
            "application/x-mpegURL"
    ));

    /**
     * Fixed-size list with one entry, stored in encoded form.
     */
    public static final List<String> encodedValues = Arrays.asList(
            "WTJ4dmRXUm1jbTl1ZEM1dVpYUT0K"
    );

}

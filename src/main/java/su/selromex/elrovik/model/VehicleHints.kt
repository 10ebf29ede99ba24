/*
 * Holds a fixed reference of vehicle makes with their model names, and of body colour names with
 * hex codes, and filters those names for input suggestions. The make-to-models map is built once,
 * on the first read of models. Both makes and modelsFor read that map, so either one triggers the
 * build. A list from makes, modelsFor or colors can be passed to matches to narrow it to a query,
 * and hexFor turns a typed colour name into its code. All lookups ignore case and surrounding
 * spaces, and hexFor and matches also treat ё as е, so input need not match the stored spelling
 * exactly.
 */
package su.selromex.elrovik.model

/**
 * Справочник марок/моделей авто и цветов кузова для подсказок при вводе.
 */
object VehicleHints {
    /** Марка → модели. */
    val models: Map<String, List<String>> by lazy {
        // Kotlin's default lazy is synchronized, so concurrent first reads still build the map
        // only once. buildMap keeps insertion order, so makes lists brands in the order of the add
        // calls below, and modelsFor scans them in that order too.
        buildMap {
            // Local helper that stores a make with its models as a list in the given order. put
            // replaces an existing key, so adding the same make twice would keep only the later
            // list rather than merge the two.
            fun add(make: String, vararg m: String) = put(make, m.toList())
            // Model order matters: matches keeps list order within each group, and an empty query
            // returns just the head of the list. For this make, an empty query with the default
            // limit of 8 yields Granta, Vesta, Largus, Niva Legend, Niva Travel, XRAY, Priora and
            // Kalina.
            add("Lada", "Granta","Vesta","Largus","Niva Legend","Niva Travel","XRAY","Priora","Kalina","Iskra","Aura",
                "4x4","2107","2110","2114","Azimut","Ellada","Vesta SW","X Cross 5")
            // A separate Cyrillic key, not merged with Lada above, so modelsFor("Lada") and
            // modelsFor("ВАЗ") return different lists. A Latin spelling such as "vaz" matches
            // neither key.
            add("ВАЗ", "2101","2102","2103","2104","2105","2106","2107","2108","2109","21099","2110","2111","2112","2113","2114","2115","2121 Нива","2131 Нива","21213","21214","1111 Ока","2120 Надежда","2170 Приора","1117 Калина","1118 Калина","1119 Калина","2190 Гранта")
            add("Kia", "Rio","Ceed","Sportage","Sorento","Optima","K5","Cerato","Soul","Seltos","Picanto","Carnival","Mohave","Spectra","Magentis","Avella","Besta","Bongo","Carens","Cee'd","EV2","EV3","EV4","EV6","EV9","K4","K2500","K2700","Niro","Opirus","Pregio","Pride","PV5","Sephia","Shuma","Stonic","Venga","XCeed")
            add("Hyundai", "Solaris","Creta","Tucson","Santa Fe","Elantra","Sonata","i30","Accent","Getz","Palisade","ix35","Starex","H-1","Porter","Atos","Bayon","Coupé","Equus","Excel","Galloper","Genesis","Grandeur","H-200","i10","i20","i40","Inster","Ioniq","Ioniq 5","Ioniq 6","Ioniq 9","ix20","ix55","Kona","Lantra","Matrix","Nexo","Pony","Santa Cruz","Santamo","Staria","Stellar","Terracan","Trajet","Veloster","Venue","XG")
            add("Toyota", "Camry","Corolla","RAV4","Land Cruiser","Land Cruiser Prado","Highlander","Hilux","Avensis","Yaris","C-HR","Mark II","Vitz","Prius","Fortuner","4-Runner","Allex","Allion","Alphard","Alphard Hybrid","Aqua","Aristo","Auris","Aygo","Blade","Blizzard","bZ4X","Carina","Celica","Century","Corolla Cross","Corolla Verso","Corolla Touring","Corona","Cressida","Crown","Crown Estate","Crown Crossover","Dyna","Estima/Previa","FJ Cruiser","GR Yaris","GR86","GT86","Hiace","Innova","Matrix","Mirai","Noah","MR-2","MR Spyder","Paseo","Picnic","Roomy","Sequoia","Sienna","Sienta","Starlet","Supra","Tercel","Tundra","Venza","Voxy","Yaris Cross","Yaris Verso")
            add("Haval", "Jolion","F7","F7x","H9","Dargo","M6","H6","H5","H2","H1","H4","H6 GT","H6S","H7","H7L","H8","Jolion Pro","M6 PLUS","Raptor","Xiaolong","Xiaolong MAX","2nd Gen Big Dog","2nd Gen Big Dog PHEV","XY")
            add("Chery", "Tiggo 4","Tiggo 4 Pro","Tiggo 7 Pro","Tiggo 7 Pro Max","Tiggo 8 Pro","Tiggo 8 Pro Max","Tiggo 9","Arrizo 8","Tiggo 7","Tiggo 3","Tiggo 5","Amulet","Bonus","Very","Kimo","QQ","Arrizo 5","Arrizo 6","Arrizo 8 PRO","eQ","Exeed LX","Exeed TXL","Exeed VX","Fulwin A9","Fulwin T9","Fulwin T11","Fulwin X3","Himla","iCar 03","Omoda","QQ3 EV","Sterra ES","Sterra ET","Tiggo 3x","Tiggo 5x","Tiggo 5 PRO","Tiggo 7L","Tiggo 8","Tiggo 8 PLUS")
            add("Geely", "Coolray","Atlas","Atlas Pro","Monjaro","Tugella","Emgrand","Okavango","Preface","Cityray","MK","Emgrand X7","Emgrand EC7","Binrui","Binray","Binyue","Borui","Boyue","Cowboy","Emgrand 7 New","Emgrand L","EX5","Galaxy E5","Galaxy E8","Galaxy L6","Galaxy L7","Galaxy M9","Galaxy Starshine 6","Galaxy Starshine 8","GX7","Haoyue","Haoyue L","Icon","Jiaji","Panda","Preface L","Xingrui","Xingyue","Xingyue L","Yuanjing","Yuanjing EV mini")
            add("Volkswagen", "Polo","Tiguan","Passat","Golf","Jetta","Touareg","Taos","Teramont","Caddy","Transporter","Multivan","Amarok","Crafter","Arteon","Beetle","Bora","California","Caravelle","CC","Corrado","CrossFox","CrossTouran","Derby","Eos","e-Golf","Fox","Gol","ID.3","ID.4","ID.5","ID.7","ID. Cross","ID. Buzz","Karmann Ghia","LT","Lupo","Magotan","New Beetle","Nivus","Parati","Passat CC","Phaeton","Polo Sedan","Saveiro","Scirocco","Sharan","Suran","T-Cross","T-Roc","Taigo","Tayron","Touran","Up!","Vento","Virtus","XL1")
            add("Skoda", "Octavia","Rapid","Kodiaq","Karoq","Superb","Fabia","Yeti","Roomster","Citigo","Epiq","Elroq","Enyaq","Enyaq Coupé","Favorit","Felicia","Kamiq","Kylaq","Kushaq","Peaq","Scala","Slavia")
            // Only ё is folded, not other accented letters, so "Megane" and "Mégane" stay distinct
            // entries. The query "meg" matches only the first, because "mégane" does not start
            // with "meg" and does not contain it.
            add("Renault", "Logan","Duster","Sandero","Sandero Stepway","Kaptur","Arkana","Megane","Fluence","Koleos","Symbol","Clio","Scenic","Kangoo","Master","Dokker","4CV","4 E-Tech","5","5 E-Tech","9","11","12","14","16","18","19","20","21","25","Austral","Avantime","Captur","Caravelle","Colorale","Dauphine","Espace","Express","Fregate","Fuego","Grand Espace","Grand Modus","Grand Scenic","Kadjar","Kwid","Laguna","Latitude","Mascott","Mégane","Megane E-Tech","Modus","Rafale","Rodeo","Safrane","Scenic E-Tech","Stepway","Symbioz","Talisman","Thalia","Twingo","Twizy","Wind","Zoé")
            add("Nissan", "Qashqai","X-Trail","Almera","Almera Classic","Terrano","Juke","Note","Tiida","Murano","Pathfinder","Teana","Primera","Sunny","Patrol","Navara","100 NX","200 SX","240SX","300ZX","350Z","370Z","Altima","Altra","Altra-EV","Ariya","Armada","Atlas","Axxess","Bluebird Sylphy","Cabstar","Caravan","Cedric","Cube","Dayz","Dayz Roox","e-NV200","Elgrand","Frontier","Frontier Pro","Fuga","Grand Livina","GT-R","Gloria","Hardbody","Kait","Kicks","King Cab","Leaf","Lafesta","Magnite","March","Maxima","Micra","Moco","N6","N7","Note Aura","NP300 Pickup","NV200","NV350","NV400","Pickup","Pixo","Primastar","Pulsar","Qashqai+2","Rogue","Rogue Sport","Sentra","Serena","Silvia","Skyline","Stanza","Sylphy","Tekton","Terra","Titan","Titan XD","Vanette","Versa","X-Terra")
            add("Mitsubishi", "Outlander","Lancer","ASX","Pajero","Pajero Sport","L200","Galant","Carisma","Colt","Eclipse Cross","3000 GT","Attrage","Challenger","Chariot","Cordia","Delica","Diamante","Eclipse","eK Cross","eK Space","eK Wagon","Eterna","Fuso Canter","Grandis","i-MiEV","L300","Lancer Evolution","Mirage","Minicab","RVR","Space Star","Starion","Tredia","Town Box","Triton","Xpander")
            add("Mazda", "3","6","CX-5","CX-7","CX-9","CX-30","323","626","Demio","Tribute","BT-50","121","2","5","6e","929","B-Fighter","B2500","CX-3","CX-6e","CX-60","CX-70","CX-80","CX-90","Efini MS-8","Efini RX-7","Millenia","MPV","MX-3","MX-5","MX-6","MX-30","Premacy","RX-7","RX-8","Xedox 6")
            add("Ford", "Focus","Fiesta","Mondeo","Kuga","EcoSport","Explorer","Transit","Fusion","Galaxy","S-Max","C-Max","Ranger","Escort","Sierra","Scorpio","Aerostar","B-Max","Bronco","Bronco Sport","Capri","Cortina","Cougar","Crestline","Crown Victoria","E-Transit","Edge","Equator","Escape","Everest","Expedition","Explorer EV","F-150","F-250","F-350","F-750","Fairlane","Falcon","Five Hundred","Granada","Grand C-Max","GT","GT40","Ka","Mainline","Maverick","Mondeo Sport","Mustang","Mustang Mach-E","Orion","Pinto","Puma","Street Ka","Super Duty","Taurus","Tempo","Territory","Tourneo Connect","Tourneo Courier","Tourneo Custom","Windstar")
            add("Chevrolet", "Cruze","Lacetti","Niva","Aveo","Captiva","Cobalt","Tahoe","Spark","Lanos","Epica","Orlando","TrailBlazer","Tracker","Alero","Astro Van","Avalanche","Beretta","Blazer","Bolt","Bolt EUV","BrightDrop","C/K Pickup","Camaro","Captiva Sport","Cavalier","Celebrity","Chevelle","Colorado","Corsica","Corvette","Equinox","Evanda","HHR","Impala","Kalos","Lumina","Malibu","Matiz","Metro","Montana","Monte Carlo","Nubira","Onix","S10","Silverado","Sonic","Spin","SSR","Suburban","Tacuma","Trax","Traverse","Venture")
            // Single-letter models make short queries crowd the limit. With the query "c", the
            // prefix group in list order is C, C-Class, Citan, CL, CLA, CLC, CLK, CLE and CLS, so
            // the default limit of 8 cuts CLS. Substring hits such as GLC never appear.
            add("Mercedes-Benz", "C","E","S","A","B","GLC","GLE","GLS","GLA","GLK","ML","G","Vito","Viano","Sprinter","V","190","300 SL","600","A-Class","AMG GT","AMG GT 4-Door","B-Class","C-Class","Citan","CL","CLA","CLC","CLK","CLE","CLS","E-Class","EQA","EQB","EQC","EQE","EQS","EQV","G-Class","GL","GLB","M-Class","R-Class","S-Class","SL","SLC","SLK","SLR","V-Class","Vaneo")
            add("BMW", "3","5","7","X1","X3","X5","X6","X7","1","2","4","6","X4","1 Series","2 Series","3 Series","4 Series","5 Series","6 Series","7 Series","8 Series","i3","i4","i5","i7","i8","iX","iX1","iX2","iX3","iX5","M2","M3","M4","M5","M6","M8","X2","XM","Z3","Z4","Z8")
            add("Audi", "A3","A4","A6","A8","Q3","Q5","Q7","Q8","80","100","A5","A7","50","60","72","90","200","A1","A2","A6 e-tron","e-tron","e-tron GT","Q2","Q4 e-tron","Q6 e-tron","Q9","R8","RS3","RS4","RS5","RS6","RS7","S3","S4","S5","S6","S7","S8","SQ5","TT","TTS","V8")
            add("Lexus", "RX","NX","LX","ES","GX","IS","UX","LS","GS","CT","HS","LBX","LC","LF-A","LM","RC","RZ","SC")
            add("Honda", "Civic","Accord","CR-V","Fit","Pilot","Jazz","HR-V","Stepwgn","Freed","Vezel","Accord Crosstour","Acty","Airwave","Amaze","Ascot","Avancier","Beat","BR-V","Brio","Capa","City","Civic Type R","Clarity","CR-X","CR-X del Sol","CR-Z","Crossroad","e","Element","Elysion","FCX Clarity","Fit Shuttle","FR-V","Grace","Insight","Integra","Jade","Legend","Life","Mobilio","N-Box","N-One","N-VAN","NSX","Odyssey","Orthia","Passport","Prelude","Prologue","Ridgeline","S2000","Shuttle","Stream","Super-One/Super-N","Torneo","WR-V")
            add("Subaru", "Forester","Outback","XV","Impreza","Legacy","Tribeca","Ascent","Baja","Brat","BRZ","Crosstrek","Exiga","Justy","Levorg","Loyale","R1","R2","Solterra","SVX","Trailseeker","Uncharted","WRX","XT")
            add("Suzuki", "Grand Vitara","SX4","Vitara","Jimny","Swift","Escudo","Liana","Splash","Alto","Alto K10","Baleno","Cappuccino","Celerio","Cervo","e Vitara","Ertiga","Every","Forenza","Fronx","Hustler","Ignis","Invicto","Kizashi","LJ","Mighty Boy","Reno","Samurai","Spacia","S-Cross","Wagon R","XBee","X-90")
            add("Opel", "Astra","Corsa","Insignia","Zafira","Mokka","Vectra","Omega","Antara","Meriva","Kadett","Frontera","Adam","Agila","Ampera","Ampera-e","Ascona","Calibra","Campo","Cascada","Combo","Combo Life","Crossland","Grandland","GT","Kapitan","Manta","Monterey","Movano","Rekord","Signum","Sintra","Speedster","Tigra","Vivaro")
            add("Peugeot", "308","408","3008","2008","Partner","206","207","307","406","407","4007","5008","Boxer","Expert","1007","104","106","107","108","201","202","203","204","205","208","301","302","304","305","306","308 SW","309","4008","405","508","605","607","806","807","9X8","Bipper","RCZ","Rifter","Traveller")
            add("Citroen", "C4","C5 Aircross","Berlingo","C3","C4 Picasso","C5","C-Elysee","Jumper","Jumpy","Xsara","2CV","Ami","AX","BX","C-Crosser","C-Elissée","C-Zero","C1","C2","C3 Aircross","C3 Picasso","C4 Cactus","C4 X","C5 X","C6","C8","CX","DS","DS3","DS4","DS5","Evasion","Nemo","Saxo","Spacetourer","Traction Avant","Xantia","XM","Xsara Picasso","ZX")
            add("Daewoo", "Nexia","Matiz","Gentra","Lanos","Espero","Leganza","Nubira","Winstorm")
            // Cyrillic keys still match case-insensitively in modelsFor, so "уаз" finds this
            // entry. Cyrillic model names are folded by the same lowercase call in matches.
            add("УАЗ", "Патриот","Хантер","Буханка","Пикап","Профи","469","452","3151","3303","3909","3962","Симбир")
            add("ГАЗ", "ГАЗель Next","ГАЗель Бизнес","ГАЗель 3302","Соболь","Соболь NN","Волга 21","Волга 24","Волга 3102","Волга 3110","Волга 31105","Волга Siber","Газон Next","66","53","3307","69","GAZ-4","GAZ-11-73","GAZ-12 ZIM","GAZ-13 Chaika","GAZ-21 Volga","GAZ-51","GAZ-52","GAZ-53","GAZ-55","GAZ-60","GAZ-62","GAZ-66","GAZ-69","GAZ-93","GAZ-3307","GAZ-3308","GAZ-3309","GAZ-410","GAZ-AA","GAZ-AAA","GAZ-AAAA","GAZ-M1","GAZ-M415","GAZ-MM","GAZ-S1","GAZelle BUSINESS","GAZelle City","GAZelle NEXT","GAZon NEXT","Sadko NEXT","Sobol BUSINESS","Volga Siber","2308 Ataman","2330 Tiger","31105 Volga")
            // Model names that are bare numbers share prefixes, so the query "40" returns 400,
            // 401, 402, 403, 407 and 408 in list order before any name that only contains "40".
            add("Москвич", "3","6","3е","8","400","401","402","403","407","408","412","2137","2138","2140","2141","2141 Светогор","2142","2335")
            add("ЗАЗ", "965 Запорожец","966 Запорожец","968 Запорожец","1102 Таврия","1103 Славута","1105 Дана","Sens","Chance","Vida","Forza")
            add("ИЖ", "2125 Комби","2126 Ода","2715","2717","27175","412")
            add("Exeed", "TXL","VX","LX","RX","Exlantix ES","Exlantix ET")
            add("Omoda", "C5","S5","C7","C9","E5")
            add("Jaecoo", "J7","J8","J5","J6")
            add("Jetour", "Dashing","X70","X70 Plus","X90 Plus","T2","X50")
            add("Tank", "300","400","500","700")
            add("Changan", "CS35 Plus","CS55 Plus","CS75 Plus","CS85","CS95","Uni-K","Uni-T","Uni-V","Alsvin","Eado","Lamore","Hunter")
            add("JAC", "JS4","J7","JS6","T6","T8","S3","S5","N56")
            add("Belgee", "X50","X70","S50")
            add("Tenet", "T4","T7","T8")
            // This key is the same string as a Hyundai model, but modelsFor looks only at make
            // keys. modelsFor("Solaris") therefore returns HS, KRS and KRX, not the Hyundai list.
            add("Solaris", "HS","KRS","KRX")
            add("Kaiyi", "E5","X3","X3 Pro","X7 Kunlun")
            add("Livan", "X3 Pro","X6 Pro","S6 Pro","7")
            add("Great Wall", "Hover H3","Hover H5","Hover H6","Wingle","Safe","Poer","Deer","Tank 300","Tank 500")
            add("BYD", "Song Plus","Han","Tang","Seal","Qin Plus","Atto 3","Dolphin","F3","Atto 2","Atto 3 EVO","Dolphin G DM-i","Dolphin Surf","e6","Han Super Hybrid","Qin","Seal 6 DM-i","Seal U","Seal U DM-i","Seagull","Sealion 5 DM-i","Sealion 7","Shark","Song")
            add("Zeekr", "001","007","009","X","7X")
            add("Li Auto", "L6","L7","L8","L9","Mega","i6","i8")
            add("Voyah", "Free","Dream","Passion","Courage")
            add("Evolute", "i-Pro","i-Joy","i-Sky","i-Space")
            add("Hongqi", "H5","H9","HS5","E-HS9","HQ9","E-QM5","EH7","EHS7","Guoli","Guoya","Guoyao","H6","H7","HS3","HS6","HS7")
            add("GAC", "GS8","GS3","GN8","M8","Emkoo","Empow")
            add("Dongfeng", "Shine Max","580","AX7","H30 Cross","Rich 7","Box","Aeolus Huge","Aeolus Mage","E70 Pro","Forthing Friday","Forthing U-Tour","Huge HEV","Mage HEV","M-Hero","M-Hunter","M817","Nammi Box","X700")
            add("FAW", "Bestune T77","Bestune B70","Bestune T55","Besturn X80","V5","Jiefang","Bestune B30","Bestune B50","Bestune B70S","Bestune E01","Bestune M9","Bestune NAT","Bestune Pony","Bestune T33","Bestune T90","Bestune T99","Bestune X40","Bestune Yueyi 03","Bestune Yueyi 07","Xiali","FAW 4.110","FAW 6.130","FAW 8.140","FAW 15.180","FAW J5N","FAW J6","FAW J7","FAW JK6")
            add("Knewstar", "001")
            add("Datsun", "on-DO","mi-DO")
            add("Ravon", "Nexia R3","R2","R4","Gentra")
            add("ТагАЗ", "Tager","Vega","Road Partner","C10","C190")
            add("SsangYong", "Actyon","Kyron","Rexton","Musso","Korando","Tivoli","Istana","Torres","Actyon Sports","Chairman","Kallista","Rodius","Stavic","Tivoli XLV")
            add("Infiniti", "QX50","QX60","QX70","QX80","Q50","FX","EX","G","M","Q30","Q40","Q60","Q70","QX30","QX55","QX65")
            add("Volvo", "XC60","XC90","XC40","XC70","S60","S80","S90","S40","V40","740","940","66","140","164","240","260","340","360","440","460","480","760","780","850","960","C30","C40","C70","EC40","EM90","ES90","EX30","EX40","EX60","EX90","S70","V50","V60","V70","V90")
            add("Land Rover", "Range Rover","Range Rover Sport","Range Rover Evoque","Range Rover Velar","Discovery","Discovery Sport","Defender","Freelander")
            add("Jeep", "Grand Cherokee","Cherokee","Wrangler","Compass","Renegade","Liberty","Avenger","Commander","Gladiator","Grand Wagoneer","Patriot","Recon","Wagoneer","Wagoneer S")
            add("Porsche", "Cayenne","Macan","Panamera","911","Taycan","718 Boxster","718 Cayman","718 Spyder RS","918 Spyder","Boxster","Cayman")
            add("Mini", "Cooper","Countryman","Clubman","Aceman","Cooper Cabrio","Cooper Convertible","Cooper Countryman","Cooper Electric","John Cooper Works","Paceman")
            add("Tesla", "Model 3","Model Y","Model S","Model X","Cybercab","Cybertruck","Roadster","Semi")
            add("Genesis", "G70","G80","G90","GV70","GV80","Electrified G80","Electrified GV70","GV60","GV80 Coupe","GV90","Magma","X Speedium Coupe","Essentia","New York")
            // --- Коммерческий транспорт ---
            add("КАМАЗ", "5320","5490","54901","65115","6520","43118","4308","Компас")
            // Shows the ranking in matches over makes. KAMAZ is added earlier, yet the query "маз"
            // returns МАЗ first as a prefix hit and КАМАЗ second as a substring hit.
            add("МАЗ", "5440","6312","6430","5336","4371 Зубрёнок")
            add("ПАЗ", "3205","3204","Вектор Next")
            add("Scania", "R","G","P","S","G-Series","P-Series","R-Series","S-Series")
            add("MAN", "TGX","TGS","TGM","TGL")
            add("DAF", "XF","CF","LF","XG")
            add("Iveco", "Daily","Stralis","S-Way","Eurocargo")
            add("Fiat", "1100","124","126","127","130","131","132","138","147","500","500e","500L","500X","600","850","Barchetta","Brava","Bravo","Cinquecento","Coupé","Croma","Doblò","Ducato","Egea","Florino","Freemont","Grande Panda","Grande Punto","Idea","Linea","Marea","Mobi","Multipla","Palio","Panda","Pandina","Punto","Qubo","Ritmo","Scudo","Sedici","Seicento","Stilo","Strada","Talento","Tipo","Topolino","Ulysse","Uno","X1/9")
            add("Chrysler", "200","300","300C","300M","Airflow","Aspen","Cirrus","Concorde","Conquest","Cordoba","Crossfire","Daytona","Dynasty","E-Class","Executive","Fifth Avenue","Grand Voyager","Imperial","Intrepid","LHS","Neon","New Yorker","Newport","Pacifica","PT Cruiser","Sebring","Stratus","Town & Country","Voyager")
            add("Dodge", "Aries","Avenger","B100 Van","Caliber","Challenger","Charger","Charger Daytona","Colt","Conquest","D300 Pickup","Dart","Diplomat","Durango","Dynasty","Grand Caravan","Hornet","Journey","Lancer","Magnum","Neon","Nitro","Ram","Shadow","Spirit","Stealth","Stratus","Viper")
            add("Cadillac", "60 Special","Allante","ATS","Brougham","Catera","Celestiq","Cimarron","CT4","CT5","CT6","CTS","Deville","DTS","Eldorado","ELR","Escalade","Escalade ESV","Escalade IQ","Escalade IQL","LYRIQ","Optiq","Vistiq","XT4","XT5","XT6")
            add("GMC", "Acadia","Canyon","Hummer EV","Savana","Sierra","Sierra EV","Terrain","Yukon","Yukon XL")
            add("Ram", "1500","2500","3500","700","ProMaster","ProMaster City","Rampage")
            add("Jaguar", "Daimler","E-Pace","F-Pace","F-Type","I-Pace","S-Type","Sovereign","X-Type","XE","XF","XJ","XK")
            add("Alfa Romeo", "145","146","147","155","156","159","164","166","33","4C","6C","75","8C","90","Alfasud","Alfetta","Brera","Giulia","Giulietta","GT","GTV","Junior","MiTo","Montreal","Spider","Sprint","Stelvio","Tonale")
            add("Seat", "850","1200 Sport","1400","1430","1500","Alhambra","Altea","Arona","Arosa","Ateca","Cordoba","Exeo","Ibiza","Inca","Leon","Mii","Tarraco","Toledo")
            add("MG", "3","4","5","6","7","8 PHEV","Astor","Comet EV","Cyberster","EHS","G50 Plus","GT","HS","Hector","Hector Plus","M9","Majestor","Marvel R","MG4 Electric","MG4 EV Urban","MGS5 EV","MGS6 EV","MGS9 PHEV","One","RX8","RX9","TRQ L","Windsor EV","ZS","ZS EV","ZX")
            add("Isuzu", "Ascender","Aska","Bellett","Bellett GT","Big Horn","D-Max","Elf","Elf EV","Elf Mio","Elf FCV","Erga","Fargo","Faster","Florian","Forward","Giga","Gemini","I-Mark","Impulse","Journey","KB","Mu","MU-X","N-Series","Oasis","Piazza","Rodeo","Traga","Unicab","VehiCROSS","Wizard")
            add("Daihatsu", "Altis","Ayla","Boon","Cast","Ceria","Charade","Copen","Cuore","Delta","Esse","Feroza","Gran Max","Grand Move","Hijet","Luxio","Materia","Max","Mira","Move","Move Canvas","Pyzar","Rocky","Rugger","Sirion","Sonica","Storia","Taft","Tanto","Terios","Thor","Trevis","Wake","Xenia","YRV")
            add("Smart", "City-Coupé","Fortwo","Forfour","Roadster")
            add("Acura", "ADX","CDX","CL","CSX","EL","ILX","Integra","MDX","NSX","RDX","RL","RLX","RSX","SLX","TL","TLX","TSX","ZDX")
            add("Lincoln", "Aviator","Continental","Corsair","Lido","LS","Mark LT","Mark Series","MKC","MKS","MKT","MKX","MKZ","Nautilus","Navigator","Navigator L","Premiere","Sport","Town Car","Zephyr")
            // --- Экзотика ---
            add("Maserati", "GranCabrio","GranTurismo","Grecale","Ghibli","Levante","MC20","MC20 Cielo","MCPURA","MCPURA Cielo","Quattroporte","GT2 Stradale")
            add("Bentley", "Bentayga","Bentayga EWB","Bentayga Speed","Continental GT","Continental GTC","Flying Spur","Mulliner")
            add("Aston Martin", "AMR26","Bulldog","Cygnet","DB5","DB6","DB7","DB9","DB11","DB12","DBS","DBX","DBX707","Lagonda","One-77","Rapide","V8 Vantage","Valhalla","Valkyrie","Valiant","Valour","Vanquish","Vantage","Vantage Roadster","Vantage S")
            add("Ferrari", "12Cilindri","12Cilindri Spider","208 GTB Turbo","296 GTB","296 GTS","308 GTB Quattrovalvole","328 GTB","348","458","488","812","849 Testarossa","Amalfi","Amalfi Spider","F8","F40","F80","GTB Turbo","LaFerrari","Luce","Portofino","Purosangue","Roma","Roma Spider","SF90")
            add("Lamborghini", "Aventador","Aventador Roadster","Countach","Countach LPI 800-4","Diablo","Gallardo","Huracán","Huracán Sterrato","Islero","Jarama","Miura","Murciélago","Revuelto","Revuelto SV","Sian","Temerario","Urraco","Urus","Urus SE","Urus Performante")
            // Last entry. The builder ends here, and the map that buildMap returns is read-only to
            // callers of models.
            add("Rolls-Royce", "Black Badge Cullinan","Black Badge Dawn","Black Badge Ghost","Black Badge Wraith","Cullinan","Dawn","Ghost","Ghost Extended","Phantom","Phantom Coupe","Phantom Extended","Silver Dawn","Silver Shadow","Spectre","Wraith")
        }
    }

    /** Все марки справочника. */
    val makes: List<String> get() = models.keys.toList()

    /** Цвета кузова (русские названия) → hex. */
    val colorHex: Map<String, String> = linkedMapOf(
        "белый" to "#FFFFFF", "чёрный" to "#111111", "серый" to "#8A8D91",
        "серебристый" to "#C3C7CB", "тёмно-серый" to "#4A4D52", "графитовый" to "#383C42",
        "мокрый асфальт" to "#5A5F66",
        "синий" to "#1F4FA3", "тёмно-синий" to "#1B2A4A", "голубой" to "#7EB6E6",
        "морская волна" to "#1F7A7A",
        "красный" to "#C62828", "бордовый" to "#6D1A24", "вишнёвый" to "#7B1E2E",
        "зелёный" to "#2E7D32", "тёмно-зелёный" to "#1E3D2A", "хаки" to "#7A7550",
        "оливковый" to "#6B6B3A",
        "жёлтый" to "#F2C318", "оранжевый" to "#EF7A1A",
        "коричневый" to "#5D4033", "бежевый" to "#D8C8A8",
        "золотистый" to "#C9A54C", "бронзовый" to "#8C6A3F",
        "фиолетовый" to "#5E3A87", "баклажан" to "#3F2A3F",
    )

    /**
     * A new list on every read, in the insertion order of colorHex, with keys spelled as stored, ё
     * included. It is a ready candidate list for matches.
     */
    val colors: List<String> get() = colorHex.keys.toList()

    /** Hex цвета кузова по русскому названию (любой регистр/ё), либо null. */
    fun hexFor(name: String): String? {
        // Input is trimmed and lowercased before ё is replaced, so an uppercase Ё also folds. For
        // example, "  Чёрный " becomes "черный".
        val key = name.trim().lowercase().replace('ё', 'е')
        // Stored keys are already lowercase, so only ё needs folding on their side. The key
        // "чёрный" becomes "черный" and matches the example above. The scan is linear in colour
        // order, and a name with no entry, including an empty one, returns null.
        return colorHex.entries.firstOrNull { it.key.replace('ё', 'е') == key }?.value
    }

    /** Модели для марки без учёта регистра (или пусто, если марки нет в справочнике). */
    fun modelsFor(make: String): List<String> =
        models.entries.firstOrNull { it.key.equals(make.trim(), ignoreCase = true) }?.value ?: emptyList()

    /**
     * Фильтрация с нормализацией регистра и ё→е: сначала начинающиеся
     * с запроса, потом содержащие его.
     */
    fun matches(list: List<String>, query: String, limit: Int = 8): List<String> {
        // The query gets the same folding as each item below, so "Зелё" becomes "зеле" and still
        // finds "зелёный", whose folded form is "зеленый".
        val q = query.trim().lowercase().replace('ё', 'е')
        // A blank query needs no filtering and returns the first limit items as they stand. limit
        // must not be negative, since take throws for a negative count, and 0 gives an empty list.
        if (q.isEmpty()) return list.take(limit)
        // Each original string is paired with its folded form, so matching uses the folded text
        // while the result keeps the stored spelling.
        val norm = list.map { it to it.lowercase().replace('ё', 'е') }
        // Prefix hits keep their relative order from list. Over colors, the query "тем" gives
        // тёмно-серый, тёмно-синий and тёмно-зелёный in that order.
        val starts = norm.filter { it.second.startsWith(q) }
        // Excluding prefix hits here keeps an item out of both groups. For Lada, the query "ve"
        // gives Vesta and Vesta SW as prefix hits, and Niva Travel as a substring hit through
        // "travel".
        val contains = norm.filter { it.second.contains(q) && !it.second.startsWith(q) }
        // Prefix hits come before substring hits, so the Lada example returns Vesta, Vesta SW and
        // Niva Travel. distinct then drops exact repeats of the same stored string, and the limit
        // applies last. For Toyota and the query "ross", there are no prefix hits, so the result
        // is Corolla Cross, Crown Crossover and Yaris Cross.
        return (starts + contains).map { it.first }.distinct().take(limit)
    }
}

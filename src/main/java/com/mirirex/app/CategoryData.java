/*
 * Holds a fixed two-level category tree as plain string tables: one array of top-level categories
 * and a parallel array of subcategory tile groups. Nothing is computed or loaded, and callers read
 * rows by index. The two tables are linked only by position, so row i of L1 owns group i of TILES.
 * The arrays are final, but that only fixes the references. Any code in the package can still
 * overwrite a row, and every reader would then see the change. Each row carries the English and
 * the Arabic text side by side, so a caller picks a column by index.
 */
package com.mirirex.app;

/**
 * Static category data.
 * L1 rows: {slug, English title, Arabic title, short label}.
 * TILES rows (one group per L1 entry, same order): {slug, English title, Arabic title, image URL, local image name}.
 */
final class CategoryData {

    /**
     * Thirteen rows of exactly four strings each, and their order fixes the order of TILES.
     * Inserting, removing or moving a row here needs the same change there, or a heading will sit
     * over the wrong subcategory tiles. For example, index 3 is the automotive row and TILES[3]
     * holds the six car and motorcycle tiles. The short label can equal the English title, as at
     * index 4, or be a shorter form, as "Auto Parts" for "Automotive". The slugs here are all
     * distinct.
     */
    static final String[][] L1 = {
            {"digital", "Phones & Accessories", "الهواتف والإكسسوارات", "Phones"},
            {"appliances", "Home Appliances", "الأجهزة المنزلية", "Appliances"},
            {"home-medical", "Home Medical & Personal Care", "الصحة والرعاية المنزلية", "Medical"},
            {"automotive", "Automotive", "مستلزمات السيارات", "Auto Parts"},
            {"home", "Home & Kitchen", "المنزل والمطبخ", "Home & Kitchen"},
            {"office", "Office, Arts & Hobbies", "المكتب والفنون والهوايات", "Office"},
            {"fashion", "Fashion & Accessories", "الأزياء والإكسسوارات", "Fashion"},
            {"beauty-health", "Beauty & Personal Care", "الجمال والعناية الشخصية", "Beauty"},
            {"tools", "Tools & Hardware", "الأدوات والمعدات", "Tools"},
            {"sports", "Sports & Outdoors", "الرياضة والأنشطة الخارجية", "Sports"},
            {"baby", "Baby & Kids", "الأم والطفل", "Baby & Kids"},
            {"pets", "Pet Supplies", "مستلزمات الحيوانات الأليفة", "Pets"},
            {"toys", "Toys & Games", "الألعاب", "Toys"},
    };

    /**
     * Thirteen groups sized 7, 6, 6, 6, 8, 5, 5, 6, 5, 6, 7, 8 and 5, so readers must use each
     * group's own length rather than a fixed count. Nothing checks that the group count matches
     * L1. In every row exactly one of the two image columns is filled and the other is empty; for
     * example, TILES[0][6] has no URL and the local name "cat_projectors". Each local name is
     * "cat_" plus the slug with hyphens turned into underscores, so "washing-machines-dryers"
     * becomes "cat_washing_machines_dryers". Two automotive rows share one URL, so a URL does not
     * identify a tile.
     */
    static final String[][][] TILES = {
            // PHONES & ACCESSORIES
            {
                {"phones", "Phones", "الهواتف", "https://store.example/cdn/shop/files/l2-custom-phone-20261019.webp?v=17158615270185451424", ""},
                {"computers", "Computers", "أجهزة الكمبيوتر", "https://store.example/cdn/shop/files/l2-custom-computers-gaming-20261019.webp?v=4683744512794494540", ""},
                {"headphones", "Headphones", "سماعات الرأس", "https://store.example/cdn/shop/files/l2-custom-headphones-audio-20261019.webp?v=10621890028371437699", ""},
                {"chargers", "Chargers", "الشواحن", "https://store.example/cdn/shop/files/l2-custom-chargers-power-banks-20261019.webp?v=9867213155218974201", ""},
                {"cameras", "Cameras", "الكاميرات", "https://store.example/cdn/shop/files/l2-custom-cameras-security-20261019.webp?v=9037830669774089613", ""},
                {"phone-accessories", "Phone Accessories", "إكسسوارات الهواتف", "https://store.example/cdn/shop/files/l2-custom-phone-accessories-20261019.webp?v=8067895357779465626", ""},
                {"projectors", "Projectors", "أجهزة العرض", "", "cat_projectors"},
            },
            // HOME APPLIANCES
            {
                {"mirirex-wap-appliances-air", "Fans & Air Care", "المراوح والعناية بالهواء", "", "cat_mirirex_wap_appliances_air"},
                {"mirirex-wap-appliances-floor", "Vacuums & Floor Care", "المكانس والعناية بالأرضيات", "", "cat_mirirex_wap_appliances_floor"},
                {"mirirex-wap-appliances-cooking", "Kitchen Appliances", "أجهزة المطبخ", "", "cat_mirirex_wap_appliances_cooking"},
                {"washing-machines-dryers", "Washing Machines & Dryers", "الغسالات والمجففات", "", "cat_washing_machines_dryers"},
                {"mirirex-wap-appliances-laundry", "Irons & Garment Care", "المكاوي والعناية بالملابس", "", "cat_mirirex_wap_appliances_laundry"},
                {"mirirex-wap-appliances-water", "Water Heaters & Accessories", "سخانات المياه وملحقاتها", "", "cat_mirirex_wap_appliances_water"},
            },
            // HOME MEDICAL & PERSONAL CARE
            {
                {"home-care-rehabilitation", "Home Care & Rehabilitation", "الرعاية المنزلية والتأهيل", "https://store.example/cdn/shop/t/408/assets/medical-rehab-20261110.jpg?v=157465258143356498611796894130", ""},
                {"health-monitors", "Health Monitors", "أجهزة مراقبة الصحة", "", "cat_health_monitors"},
                {"personal-health-care", "Personal Health Care", "العناية الصحية الشخصية", "https://store.example/cdn/shop/t/408/assets/medical-personal-20261110.jpg?v=161356011843046700511796894130", ""},
                {"medical-accessories-consumables", "Accessories & Consumables", "الملحقات والمستلزمات", "https://store.example/cdn/shop/t/408/assets/medical-accessories-20261110.jpg?v=176772853750312009211796894129", ""},
                {"respiratory-care", "Respiratory Care", "العناية التنفسية", "https://store.example/cdn/shop/t/408/assets/medical-respiratory-20261110.jpg?v=12572161357076984861796894130", ""},
                {"mobility-aids", "Mobility Aids", "وسائل المساعدة على الحركة", "", "cat_mobility_aids"},
            },
            // AUTOMOTIVE
            {
                {"car-interior", "Interior Accessories", "إكسسوارات السيارة الداخلية", "https://store.example/cdn/shop/files/l2-custom-car-interior-20261019.webp?v=15458309629635009456", ""},
                {"car-exterior-care", "Exterior, Covers & Car Care", "الهيكل الخارجي والأغطية والعناية بالسيارة", "https://store.example/cdn/shop/files/l2-custom-car-exterior-care-20261019.webp?v=16739750624509385799", ""},
                {"car-repair-tyres-diagnostics", "Repair, Tyres & Diagnostics", "الصيانة والكفرات والتشخيص", "https://store.example/cdn/shop/files/l2-custom-car-repair-tyres-diagnostics-20261019.webp?v=13545166271323774924", ""},
                {"car-electronics-power", "Car Electronics & Power", "إلكترونيات وطاقة السيارة", "https://store.example/cdn/shop/files/l2-custom-car-electronics-power-20261019.webp?v=6363006049471620639", ""},
                {"motorcycle-parts-accessories", "Motorcycle Parts & Accessories", "قطع غيار وإكسسوارات الدراجات النارية", "https://store.example/cdn/shop/files/l2-custom-motorcycle-gear-20261019.webp?v=17113792085080638042", ""},
                {"motorcycle-gear", "Motorcycle Gear", "معدات الدراجات النارية", "https://store.example/cdn/shop/files/l2-custom-motorcycle-gear-20261019.webp?v=17113792085080638042", ""},
            },
            // HOME & KITCHEN
            {
                {"mirirex-wap-home-storage", "Storage & Organization", "التخزين والتنظيم", "https://store.example/cdn/shop/files/l2-custom-legacy-storage-20261019.webp?v=16896852738646739416", ""},
                {"mirirex-wap-home-furniture", "Furniture", "الأثاث", "https://store.example/cdn/shop/files/l2-custom-legacy-furniture-20261019.webp?v=9059799981882068592", ""},
                {"mirirex-wap-home-bedding", "Bedding & Textiles", "الفراش والمنسوجات", "https://store.example/cdn/shop/files/l2-custom-legacy-bedding-20261019.webp?v=9494790237858517386", ""},
                {"mirirex-wap-home-kitchen", "Kitchen & Dining", "المطبخ وتناول الطعام", "https://store.example/cdn/shop/files/l2-custom-legacy-kitchen-20261019.webp?v=13553618249254398502", ""},
                {"mirirex-wap-home-decor", "Lighting & Décor", "الإضاءة والديكور", "https://store.example/cdn/shop/files/l2-custom-legacy-decor-20261019.webp?v=17684326393968235348", ""},
                {"cleaning-supplies", "Cleaning Supplies", "مواد التنظيف", "", "cat_cleaning_supplies"},
                {"mirirex-wap-home-bath", "Bathroom Accessories", "إكسسوارات الحمام", "https://store.example/cdn/shop/files/l2-custom-legacy-bath-20261019.webp?v=12029823633886900594", ""},
                {"outdoor-living", "Outdoor Living", "المعيشة الخارجية", "", "cat_outdoor_living"},
            },
            // OFFICE, ARTS & HOBBIES
            {
                {"office-stationery-organization", "Stationery & Organization", "القرطاسية والتنظيم", "https://store.example/cdn/shop/files/l2-custom-office-stationery-organization-20261019.webp?v=8065183100077498511", ""},
                {"printers-office-devices", "Printers & Office Devices", "الطابعات وأجهزة المكتب", "https://store.example/cdn/shop/files/l2-custom-printers-office-devices-20261019.webp?v=15578179789652199417", ""},
                {"arts-crafts", "Arts & Crafts", "الفنون والحرف اليدوية", "https://store.example/cdn/shop/files/l2-custom-arts-crafts-20261019.webp?v=14585629960378654055", ""},
                {"engraving-maker-machines", "Engraving & Maker Machines", "آلات النقش والتصنيع", "https://store.example/cdn/shop/files/l2-custom-engraving-maker-machines-20261019.webp?v=3330849454836768902", ""},
                {"musical-instruments", "Musical Instruments", "الآلات الموسيقية", "https://store.example/cdn/shop/files/l2-custom-musical-instruments-20261019.webp?v=5505952474889695575", ""},
            },
            // FASHION
            {
                {"bags-luggage", "Bags & Luggage", "الحقائب والأمتعة", "https://store.example/cdn/shop/files/l2-custom-bags-luggage-20261019.webp?v=13185320640552422399", ""},
                {"clothing", "Clothing", "الملابس", "https://store.example/cdn/shop/files/l2-custom-clothing-20261019.webp?v=72213552231125470", ""},
                {"watches", "Watches", "الساعات", "https://store.example/cdn/shop/files/l2-custom-watches-20261019.webp?v=1881415768252285454", ""},
                {"jewelry", "Jewelry", "المجوهرات", "https://store.example/cdn/shop/files/l2-custom-jewelry-20261019.webp?v=14135593077008847244", ""},
                {"shoes", "Shoes", "أحذية", "https://store.example/cdn/shop/files/l2-custom-shoes-20261019.webp?v=16785218193580340633", ""},
            },
            // BEAUTY & PERSONAL CARE
            {
                {"makeup-sponges", "Beauty Tools", "أدوات التجميل", "", "cat_makeup_sponges"},
                {"mens-care", "Electric Shavers", "ماكينات حلاقة كهربائية", "", "cat_mens_care"},
                {"womens-care", "Hair Removal", "إزالة الشعر", "", "cat_womens_care"},
                {"curling-iron", "Hair Styling", "تصفيف الشعر", "", "cat_curling_iron"},
                {"skin-care", "Skin Care", "العناية بالبشرة", "", "cat_skin_care"},
                {"makeup-brushes", "Makeup", "مكياج", "", "cat_makeup_brushes"},
            },
            // TOOLS & HARDWARE
            {
                {"hand-power-tools", "Hand & Power Tools", "الأدوات اليدوية والكهربائية", "https://store.example/cdn/shop/files/l2-custom-hand-power-tools-20261019.webp?v=4962301105978183149", ""},
                {"electrical-door-hardware", "Electrical & Door Hardware", "الكهربائيات وخردوات الأبواب", "https://store.example/cdn/shop/files/l2-custom-electrical-door-hardware-20261019.webp?v=8703476089341696757", ""},
                {"garden-irrigation", "Garden & Irrigation", "الحديقة والري", "https://store.example/cdn/shop/files/l2-custom-garden-irrigation-20261019.webp?v=7105248983949071590", ""},
                {"plumbing-sanitary", "Plumbing & Sanitary Fittings", "السباكة والتجهيزات الصحية", "https://store.example/cdn/shop/files/l2-custom-plumbing-sanitary-20261019.webp?v=4364957090080661649", ""},
                {"ladders-work-safety", "Ladders & Work Safety", "السلالم وسلامة العمل", "https://store.example/cdn/shop/files/l2-custom-ladders-work-safety-20261019.webp?v=1290192802402585310", ""},
            },
            // SPORTS & OUTDOORS
            {
                {"mirirex-wap-sports-tents", "Camping & Tents", "التخييم والخيام", "https://store.example/cdn/shop/files/l2-custom-camping-equipment-20261019.webp?v=1267459764786523054", ""},
                {"camping-lights-gear", "Camping Lights & Gear", "إضاءة ومعدات التخييم", "https://store.example/cdn/shop/files/l2-custom-camping-lights-gear-20261019.webp?v=5789992746418440325", ""},
                {"skate-shoes", "Roller Skates", "أحذية التزلج بالعجلات", "https://store.example/cdn/shop/files/l2-custom-skate-shoes-20261019.webp?v=15327186479755395823", ""},
                {"mirirex-wap-sports-fitness", "Fitness Equipment", "معدات اللياقة البدنية", "https://store.example/cdn/shop/files/l2-custom-sports-equipment-20261019.webp?v=3205916663355490658", ""},
                {"mirirex-wap-sports-scooters", "Electric Scooters", "السكوترات الكهربائية", "https://store.example/cdn/shop/files/l2-custom-electric-scooter-20261019.webp?v=15946473535187365494", ""},
                {"fishing", "Fishing", "صيد الأسماك", "", "cat_fishing"},
            },
            // BABY & KIDS
            {
                {"nursery-playpens-safety", "Nursery, Playpens & Safety", "الحضانة وحظائر اللعب والسلامة", "https://store.example/cdn/shop/files/l2-custom-nursery-playpens-safety-20261019.webp?v=12909799666434093075", ""},
                {"baby-feeding-nursing", "Feeding & Nursing", "التغذية والرضاعة", "https://store.example/cdn/shop/files/l2-custom-baby-feeding-nursing-20261019.webp?v=4144602780041545411", ""},
                {"kids-bikes-ride-ons", "Kids’ Bikes & Ride-ons", "دراجات ومركبات الأطفال", "https://store.example/cdn/shop/files/l2-custom-kids-bikes-ride-ons-20261019.webp?v=4634496291575098577", ""},
                {"baby-bath-potty", "Bath & Potty", "الاستحمام والتدريب على المراحض", "https://store.example/cdn/shop/files/l2-custom-baby-bath-potty-20261019.webp?v=9062077872642693597", ""},
                {"baby-play-learning", "Baby Play & Learning", "لعب وتعلم الأطفال", "https://store.example/cdn/shop/files/l2-custom-baby-play-learning-20261019.webp?v=5434330442148682231", ""},
                {"baby-strollers-carriers", "Strollers & Carriers", "عربات الأطفال وحمالات الأطفال", "https://store.example/cdn/shop/files/l2-custom-baby-strollers-carriers-20261019.webp?v=17868649838278812471", ""},
                {"baby-health-care", "Baby Health & Care", "صحة الطفل والعناية به", "https://store.example/cdn/shop/files/l2-custom-baby-health-care-20261019.webp?v=613240765939333231", ""},
            },
            // PET SUPPLIES
            {
                {"pet-cats-litter", "Cats & Litter", "القطط ورمل القطط", "https://store.example/cdn/shop/files/l2-custom-pet-cats-litter-20261019.webp?v=3336617182662035252", ""},
                {"pet-dogs-grooming", "Dogs & Grooming", "الكلاب والعناية", "https://store.example/cdn/shop/files/l2-custom-pet-dogs-grooming-20261019.webp?v=1749043392082061773", ""},
                {"pet-toys", "Pet Toys", "ألعاب الحيوانات الأليفة", "https://store.example/cdn/shop/files/l2-custom-pet-toys-20261019.webp?v=5874922660287235780", ""},
                {"pet-feeding-water", "Feeding & Water", "الطعام والمياه", "https://store.example/cdn/shop/files/l2-custom-pet-feeding-water-20261019.webp?v=3715928141328185283", ""},
                {"pet-beds", "Pet Beds", "أسرّة الحيوانات الأليفة", "https://store.example/cdn/shop/files/l2-custom-pet-beds-20261019.webp?v=625640578463463761", ""},
                {"pet-carriers-travel", "Pet Carriers & Travel", "حقائب ونقل الحيوانات الأليفة", "https://store.example/cdn/shop/files/l2-custom-pet-carriers-travel-20261019.webp?v=6131580794511154884", ""},
                {"pet-bird-supplies", "Bird Supplies", "مستلزمات الطيور", "https://store.example/cdn/shop/files/l2-custom-pet-bird-supplies-20261019.webp?v=10134112285962789174", ""},
                {"pet-fish-aquarium", "Fish & Aquarium", "الأسماك وأحواض السمك", "https://store.example/cdn/shop/files/l2-custom-pet-fish-aquarium-20261019.webp?v=6586539655086392416", ""},
            },
            // TOYS & GAMES
            {
                {"remote-control-toy", "Remote Control Toys", "ألعاب التحكم عن بعد", "https://store.example/cdn/shop/files/l2-custom-remote-control-toy-20261019.webp?v=4378719961130894837", ""},
                {"learning-puzzles", "Learning & Puzzles", "التعليم والألغاز", "https://store.example/cdn/shop/files/l2-custom-learning-puzzles-20261019.webp?v=16616314128291868616", ""},
                {"toy-vehicles-models", "Toy Vehicles & Models", "سيارات ومجسمات لعب", "https://store.example/cdn/shop/files/l2-custom-toy-vehicles-models-20261019.webp?v=14583044564148205689", ""},
                {"tabletop-activity-games", "Tabletop & Activity Games", "ألعاب الطاولة والأنشطة", "https://store.example/cdn/shop/files/l2-custom-tabletop-activity-games-20261019.webp?v=6709873073732045065", ""},
                {"pretend-play-plush", "Pretend Play & Plush", "ألعاب اللعب التخيلي والدمى المحشوة", "https://store.example/cdn/shop/files/l2-custom-pretend-play-plush-20261019.webp?v=1675478903553705605", ""},
            },
    };
}

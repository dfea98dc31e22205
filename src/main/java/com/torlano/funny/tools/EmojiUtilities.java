package com.torlano.funny.tools;

/**
 * Converts text that uses the SoftBank private-use emoji characters into the standard Unicode
 * emoji. The table and the method are static, so the class holds no per-instance state. The table
 * is never changed after it is built, so concurrent callers only read it.
 */
public class EmojiUtilities {
    // Pairs of SoftBank private-use emoji codes followed by their Unicode equivalents
    private static final String[] softbank_to_unified = {

            /* Weather & Sky */
            "\ue04a", "\u2600", //sunny
            "\ue049", "\u2601", //cloud
            "\ue04b", "\u2614", //umbrella with rain drops
            "\ue048", "\u26c4", //snowman
            "\ue13d", "\u26a1", //high voltage
            "\ue443", "\ud83c\udf00",   //cyclone
            "\ue43c", "\ud83c\udf02",   //closed umbrella
            "\ue44b", "\ud83c\udf0c",   //milky way
            "\ue04d", "\ud83c\udf04",   //sunrise over mountains
            "\ue449", "\ud83c\udf05",   //sunrise
            "\ue146", "\ud83c\udf06",   //city at dusk
            "\ue44a", "\ud83c\udf07",   //sunset over buildings
            "\ue44c", "\ud83c\udf08",   //rainbow
            "\ue43e", "\ud83c\udf0a",   //water wave
            "\u25cf", "\ud83c\udf11",   //new moon
            "\ue04c", "\ud83c\udf1b",   //first quarter moon with face
            "\u25cb", "\ud83c\udf15",   //full moon
            "\ue335", "\ud83c\udf1f",   //glowing star
            "\ue024", "\ud83d\udd50",   //one o'clock
            "\ue025", "\ud83d\udd51",   //two o'clock
            "\ue026", "\ud83d\udd52",   //three o'clock
            "\ue027", "\ud83d\udd53",   //four o'clock
            "\ue028", "\ud83d\udd54",   //five o'clock
            "\ue029", "\ud83d\udd55",   //six o'clock
            "\ue02a", "\ud83d\udd56",   //seven o'clock
            "\ue02b", "\ud83d\udd57",   //eight o'clock
            "\ue02c", "\ud83d\udd58",   //nine o'clock
            "\ue02d", "\ud83d\udd59",   //ten o'clock
            "\ue02e", "\ud83d\udd5a",   //eleven o'clock
            "\ue02f", "\ud83d\udd5b",   //twelve o'clock

            /* Zodiac, Special Stuff */
            "\ue23f", "\u2648", //Aries            
            "\ue240", "\u2649", //Taurus
            "\ue241", "\u264a", //Gemini
            "\ue242", "\u264b", //Cancer
            "\ue243", "\u264c", //Leo
            "\ue244", "\u264d", //Virgo
            "\ue245", "\u264e", //Libra
            "\ue246", "\u264f", //Scorpio
            "\ue247", "\u2650", //Sagittarius
            "\ue248", "\u2651", //Capricorn
            "\ue249", "\u2652", //Aquarius
            "\ue24a", "\u2653", //Pisces
            "\ue24b", "\u26ce", //Ophiuchus
            "\ue110", "\ud83c\udf3f",   //herb
            "\ue304", "\ud83c\udf37",   //tulip
            "\ue118", "\ud83c\udf41",   //maple leaf
            "\ue030", "\ud83c\udf38",   //cherry blossom
            "\ue032", "\ud83c\udf39",   //rose
            "\ue119", "\ud83c\udf42",   //fallen leaf
            "\ue447", "\ud83c\udf43",   //leaf fluttering in wind
            "\ue303", "\ud83c\udf3a",   //hibiscus
            "\ue305", "\ud83c\udf3c",   //blossom
            "\ue307", "\ud83c\udf34",   //palm tree
            "\ue308", "\ud83c\udf35",   //cactus
            "\ue444", "\ud83c\udf3e",   //ear of rice

            /* Fruits & Vegetables */
            "\ue345", "\ud83c\udf4f",   //green apple
            "\ue346", "\ud83c\udf4a",   //tangerine
            "\ue347", "\ud83c\udf53",   //strawberry
            "\ue348", "\ud83c\udf49",   //watermelon
            "\ue349", "\ud83c\udf45",   //tomato
            "\ue34a", "\ud83c\udf46",   //aubergine

            /* Noses, People & Feelings */
            "\ue419", "\ud83d\udc40",   //eyes
            "\ue41b", "\ud83d\udc42",   //ear
            "\ue41a", "\ud83d\udc43",   //nose
            "\ue41c", "\ud83d\udc44",   //mouth            
            "\ue409", "\ud83d\ude1d",   //squinting face with tongue
            "\ue31c", "\ud83d\udc84",   //lipstick
            "\ue31d", "\ud83d\udc85",   //nail polish
            "\ue31e", "\ud83d\udc86",   //person getting an massage
            "\ue31f", "\ud83d\udc87",   //person getting a haircut
            "\ue320", "\ud83d\udc88",   //barber pole
            "\u3013", "\ud83d\udca0",   //diamond shape with a dot inside
            "\ue001", "\ud83d\udc66",   //boy
            "\ue002", "\ud83d\udc67",   //girl
            "\ue004", "\ud83d\udc68",   //man
            "\ue005", "\ud83d\udc69",   //woman
            "\ue428", "\ud83d\udc6b",   //man and woman holding hands
            "\ue152", "\ud83d\udc6e",   //police officer
            "\ue429", "\ud83d\udc6f",   //people with bunny ears partying
            "\ue515", "\ud83d\udc71",   //person with blond hair
            "\ue516", "\ud83d\udc72",   //man with gua pi mao
            "\ue517", "\ud83d\udc73",   //person with turban
            "\ue518", "\ud83d\udc74",   //older man
            "\ue519", "\ud83d\udc75",   //older woman
            "\ue51a", "\ud83d\udc76",   //baby
            "\ue51b", "\ud83d\udc77",   //construction worker
            "\ue51c", "\ud83d\udc78",   //princess
            "\ue11b", "\ud83d\udc7b",   //ghost
            "\ue04e", "\ud83d\udc7c",   //baby angel
            "\ue10c", "\ud83d\udc7d",   //extraterrestrial alien
            "\ue12b", "\ud83d\udc7e",   //alien monster
            "\ue11a", "\ud83d\udc7f",   //imp
            "\ue11c", "\ud83d\udc80",   //skull
            "\ue253", "\ud83d\udc81",   //person tipping hand
            "\ue51e", "\ud83d\udc82",   //guardsman
            "\ue51f", "\ud83d\udc83",   //dancer
            "\ue52d", "\ud83d\udc0d",   //snake
            "\ue134", "\ud83d\udc0e",   //horse
            "\ue52e", "\ud83d\udc14",   //chicken
            "\ue52f", "\ud83d\udc17",   //boar
            "\ue530", "\ud83d\udc2b",   //camel
            "\ue526", "\ud83d\udc18",   //elephant
            "\ue527", "\ud83d\udc28",   //koala
            "\ue528", "\ud83d\udc12",   //monkey
            "\ue529", "\ud83d\udc11",   //sheep
            "\ue10a", "\ud83d\udc19",   //octopus
            "\ue441", "\ud83d\udc1a",   //spiral shell
            "\ue525", "\ud83d\udc1b",   //bug
            "\ue522", "\ud83d\udc20",   //tropical fish
            "\ue019", "\ud83c\udfa3",   //fishing pole and fish
            "\ue523", "\ud83d\udc23",   //hatching chick
            "\ue521", "\ud83d\udc26",   //bird
            "\ue055", "\ud83d\udc27",   //penguin
            "\ue052", "\ud83d\udc36",   //dog
            "\ue520", "\ud83d\udc2c",   //dolphin
            "\ue053", "\ud83d\udc2d",   //mouse
            "\ue050", "\ud83d\udc2f",   //tiger face
            "\ue04f", "\ud83d\udc31",   //cat
            "\ue054", "\ud83d\udc33",   //spouting whale
            "\ue01a", "\ud83d\udc34",   //horse face
            "\ue109", "\ud83d\udc35",   //monkey face
            "\ue10b", "\ud83d\udc3d",   //pig nose
            "\ue051", "\ud83d\udc3b",   //bear face
            "\ue524", "\ud83d\udc39",   //hamster face
            "\ue52a", "\ud83d\udc3a",   //wolf face
            "\ue52b", "\ud83d\udc2e",   //cow face
            "\ue52c", "\ud83d\udc30",   //bunny face
            "\ue531", "\ud83d\udc38",   //frog face
            "\ue536", "\ud83d\udc63",   //footprints
            "\ue059", "\ud83d\ude20",   //angry face
            "\ue403", "\ud83d\ude4d",   //person frowning
            "\ue410", "\ud83d\ude32",   //astonished face
            "\ue058", "\ud83d\ude1e",   //disappointed face
            "\ue406", "\ud83d\ude2b",   //tired face
            "\ue40f", "\ud83d\ude30",   //anxious face with sweat
            "\ue40e", "\ud83d\ude12",   //unamused face
            "\ue106", "\ud83d\ude3b",   //smiling cat face with heart-shaped eyes
            "\ue404", "\ud83d\ude3c",   //cat face with wry smile
            "\ue105", "\ud83d\ude1c",   //winking face with tongue
            "\ue056", "\ud83d\ude0a",   //smiling face with smiling eyes
            "\ue418", "\ud83d\ude3d",   //kissing cat face with closed eyes
            "\ue417", "\ud83d\ude1a",   //kissing face with closed eyes
            "\ue40c", "\ud83d\ude37",   //face with medical mask
            "\ue40d", "\ud83d\ude33",   //flushed face
            "\ue057", "\ud83d\ude3a",   //smiling cat face with open mouth
            "\ue40a", "\ud83d\ude0c",   //relieved face
            "\ue412", "\ud83d\ude39",   //cat face with tears of joy
            "\ue414", "\u263a", //white smiling face
            "\ue415", "\ud83d\ude04",   //smiling face with open mouth and smiling eyes
            "\ue413", "\ud83d\ude3f",   //crying cat face
            "\ue411", "\ud83d\ude2d",   //loudly crying face
            "\ue40b", "\ud83d\ude28",   //fearful face
            "\ue416", "\ud83d\ude4e",   //person with pouting face
            "\ue407", "\ud83d\udcab",   //dizzy symbol
            "\ue107", "\ud83d\ude31",   //face screaming in fear
            "\ue408", "\ud83d\ude2a",   //sleepy face
            "\ue402", "\ud83d\ude0f",   //smirking face
            "\ue108", "\ud83d\ude13",   //face with cold sweat
            "\ue401", "\ud83d\ude25",   //sad but relieved face
            "\ue405", "\ud83d\ude09",   //winking face
            "\ue423", "\ud83d\ude45",   //face with no good gesture
            "\ue424", "\ud83d\ude46",   //face with ok gesture
            "\ue426", "\ud83d\ude47",   //person bowing deeply
            "\ue012", "\u270b", //raised hand
            "\ue427", "\ud83d\ude4c",   //person raising both hands in celebration
            "\ue41d", "\ud83d\ude4f",   //person with folded hands

            /* Buildings, Travel */
            "\ue036", "\ud83c\udfe1",   //house with garden
            "\ue038", "\ud83c\udfe2",   //office building
            "\ue153", "\ud83c\udfe3",   //japanese post office
            "\ue155", "\ud83c\udfe5",   //hospital
            "\ue14d", "\ud83c\udfe6",   //bank
            "\ue154", "\ud83c\udfe7",   //automated teller machine
            "\ue158", "\ud83c\udfe8",   //hotel
            "\ue501", "\ud83c\udfe9",   //love hotel
            "\ue156", "\ud83c\udfea",   //convenience store
            "\ue157", "\ud83c\udfeb",   //school
            "\ue037", "\u26ea", //church
            "\ue121", "\u26f2", //fountain
            "\ue504", "\ud83c\udfec",   //department store
            "\ue505", "\ud83c\udfef",   //japanese castle
            "\ue506", "\ud83c\udff0",   //european castle
            "\ue508", "\ud83c\udfed",   //factory
            "\ue202", "\ud83d\udea2",   //ship
            "\ue30b", "\ud83c\udf76",   //sake bottle and cup
            "\ue03b", "\ud83d\uddfb",   //mount fuji
            "\ue509", "\ud83d\uddfc",   //tokyo tower
            "\ue51d", "\ud83d\uddfd",   //statue of liberty
            "\ue007", "\ud83d\udc5f",   //running shoe
            "\ue13e", "\ud83d\udc60",   //high-heeled shoe
            "\ue31a", "\ud83d\udc61",   //womans sandal
            "\ue31b", "\ud83d\udc62",   //womans boot
            "\ue006", "\ud83d\udc5a",   //womans clothes
            "\ue10e", "\ud83d\udc51",   //crown
            "\ue302", "\ud83d\udc54",   //necktie
            "\ue318", "\ud83d\udc52",   //womans hat
            "\ue319", "\ud83d\udc57",   //dress
            "\ue321", "\ud83d\udc58",   //kimono
            "\ue322", "\ud83d\udc59",   //bikini
            "\ue323", "\ud83d\udc5c",   //handbag
            "\ue12f", "\ud83d\udcb5",   //banknote with dollar sign
            "\ue149", "\ud83d\udcb1",   //currency exchange
            "\ue14a", "\ud83d\udcc8",   //chart with upwards trend
            "\uffe5", "\ud83d\udcb4",   //banknote with yen sign
            "\ue513", "\ud83c\udde8\ud83c\uddf3",       //china flag
            "\ue50e", "\ud83c\udde9\ud83c\uddea",       //germany flag
            "\ue511", "\ud83c\uddea\ud83c\uddf8",       //spain flag

            "\ue50d", "\ud83c\uddeb\ud83c\uddf7",       //france flag
            "\ue510", "\ud83c\uddec\ud83c\udde7",       //great britain flag
            "\ue50f", "\ud83c\uddee\ud83c\uddf9",       //italy flag
            "\ue50b", "\ud83c\uddef\ud83c\uddf5",       //japan flag
            "\ue514", "\ud83c\uddf0\ud83c\uddf7",       //south korea flag
            "\ue512", "\ud83c\uddf7\ud83c\uddfa",       //russia flag
            "\ue50c", "\ud83c\uddfa\ud83c\uddf8",       //us flag

            /* Office, Science, Tools, Toys & Games */
            "\ue11d", "\ud83d\udd25",   //fire
            "\ue116", "\ud83d\udd28",   //hammer
            "\ue113", "\ud83d\udd2b",   //pistol
            "\ue23e", "\ud83d\udd2f",   //six pointed star with middle dot
            "\ue209", "\ud83d\udd30",   //japanese symbol for beginner
            "\ue031", "\ud83d\udd31",   //trident emblem
            "\ue13b", "\ud83d\udc89",   //syringe
            "\ue30f", "\ud83d\udc8a",   //pill
            "\ue532", "\ud83c\udd70",   //negative squared latin capital letter a
            "\ue533", "\ud83c\udd71",   //negative squared latin capital letter b
            "\ue534", "\ud83c\udd8e",   //negative squared ab
            "\ue535", "\ud83c\udd7e",   //negative squared latin capital letter o
            "\ue314", "\ud83c\udf80",   //ribbon
            "\ue112", "\ud83d\udce6",   //package
            "\ue34b", "\ud83c\udf82",   //birthday cake
            "\ue033", "\ud83c\udf84",   //christmas tree
            "\ue448", "\ud83c\udf85",   //father christmas
            "\ue143", "\ud83c\udf8c",   //crossed flags
            "\ue117", "\ud83c\udf86",   //fireworks
            "\ue310", "\ud83c\udf88",   //balloon
            "\ue312", "\ud83c\udf89",   //party popper
            "\ue436", "\ud83c\udf8d",   //pine decoration
            "\ue438", "\ud83c\udf8e",   //japanese dolls
            "\ue439", "\ud83c\udf93",   //graduation cap
            "\ue43a", "\ud83c\udf92",   //school satchel
            "\ue43b", "\ud83c\udf8f",   //carp streamer
            "\ue440", "\ud83c\udf87",   //firework sparkler
            "\ue442", "\ud83c\udf90",   //wind chime
            "\ue445", "\ud83c\udf83",   //jack-o-lantern
            "\ue446", "\ud83c\udf91",   //moon viewing ceremony
            "\ue009", "\ud83d\udcde",   //telephone receiver
            "\ue00a", "\ud83d\udcf1",   //mobile phone
            "\ue104", "\ud83d\udcf2",   //mobile phone with rightwards leftwards arrow at left
            "\ue301", "\ud83d\udcd1",   //bookmark tabs
            "\ue00b", "\ud83d\udce0",   //fax machine
            "\ue103", "\ud83d\udce7",   //e-mail symbol
            "\ue101", "\ud83d\udceb",   //closed mailbox with raised flag
            "\ue102", "\ud83d\udcee",   //postbox
            "\ue142", "\ud83d\udce2",   //loudspeaker
            "\ue317", "\ud83d\udce3",   //cheering megaphone
            "\ue14b", "\ud83d\udce1",   //satellite antenna
            "\ue11f", "\ud83d\udcba",   //seat
            "\ue00c", "\ud83d\udcbb",   //personal computer
            "\ue11e", "\ud83d\udcbc",   //briefcase
            "\ue316", "\ud83d\udcbe",   //floppy disk
            "\ue126", "\ud83d\udcbf",   //optical disc
            "\ue127", "\ud83d\udcc0",   //dvd
            "\ue313", "\u2702", //black scissors
            "\ue148", "\ud83d\udcd2",   //ledger
            "\ue016", "\u26be", //baseball
            "\ue014", "\u26f3", //flag in hole
            "\ue015", "\ud83c\udfbe",   //tennis racquet and ball
            "\ue018", "\u26bd", //soccer ball
            "\ue013", "\ud83c\udfbf",   //ski and ski boot
            "\ue42a", "\ud83c\udfc0",   //basketball and hoop
            "\ue132", "\ud83c\udfc1",   //chequered flag
            "\ue115", "\ud83c\udfc3",   //runner
            "\ue017", "\ud83c\udfc4",   //surfer
            "\ue131", "\ud83c\udfc6",   //trophy
            "\ue42b", "\ud83c\udfc8",   //american football
            "\ue42d", "\ud83c\udfca",   //swimmer
            "\ue01e", "\ud83d\ude83",   //railway car
            "\ue434", "\u24c2", //circled latin capital letter m
            "\ue435", "\ud83d\ude84",   //high-speed train
            "\ue01f", "\ud83d\ude85",   //high-speed train with bullet nose
            "\ue01b", "\ud83d\ude97",   //automobile
            "\ue42e", "\ud83d\ude99",   //recreational vehicle
            "\ue159", "\ud83d\ude8c",   //bus
            "\ue150", "\ud83d\ude8f",   //bus stop
            "\ue01d", "\u2708", //airplane
            "\ue01c", "\u26f5", //sailboat
            "\ue039", "\ud83d\ude89",   //station
            "\ue10d", "\ud83d\ude80",   //rocket
            "\ue135", "\ud83d\udea4",   //speedboat
            "\ue15a", "\ud83d\ude95",   //taxi
            "\ue42f", "\ud83d\ude9a",   //delivery truck
            "\ue430", "\ud83d\ude92",   //fire engine
            "\ue431", "\ud83d\ude91",   //ambulance
            "\ue432", "\ud83d\udea8",   //police cars revolving light
            "\ue03a", "\u26fd", //fuel pump
            "\ue14f", "\ud83c\udd7f",   //negative squared latin capital letter p
            "\ue14e", "\ud83d\udea5",   //horizontal traffic light
            "\ue137", "\u26d4", //no entry
            "\ue123", "\u2668", //hot springs
            "\ue122", "\u26fa", //tent
            "\ue124", "\ud83c\udfa1",   //ferris wheel
            "\ue433", "\ud83c\udfa2",   //roller coaster
            "\ue03c", "\ud83c\udfa4",   //microphone
            "\ue03d", "\ud83d\udcf9",   //video camera
            "\ue507", "\ud83c\udfa6",   //cinema
            "\ue30a", "\ud83c\udfa7",   //headphone
            "\ue502", "\ud83c\udfa8",   //artist palette
            "\ue503", "\ud83c\udfad",   //performing arts
            "\ue125", "\ud83c\udfab",   //ticket
            "\ue324", "\ud83c\udfac",   //clapper board
            "\ue12d", "\ud83c\udc04",   //mahjong tile red dragon
            "\ue130", "\ud83c\udfaf",   //direct hit
            "\ue133", "\ud83c\udfb0",   //slot machine
            "\ue42c", "\ud83c\udfb1",   //billiards
            "\ue03e", "\ud83c\udfb5",   //musical note
            "\ue326", "\ud83c\udfbc",   //musical score
            "\ue040", "\ud83c\udfb7",   //saxophone
            "\ue041", "\ud83c\udfb8",   //guitar
            "\ue042", "\ud83c\udfba",   //trumpet
            "\ue12c", "\u303d", //part alternation mark
            "\ue008", "\ud83d\udcf7",   //camera
            "\ue12a", "\ud83d\udcfa",   //television
            "\ue128", "\ud83d\udcfb",   //radio
            "\ue129", "\ud83d\udcfc",   //videocassette (vhs)

            /* Symbols */
            "\ue003", "\ud83d\udc8b",   //kiss mark
            "\ue034", "\ud83d\udc8d",   //ring
            "\ue035", "\ud83d\udc8e",   //gem stone
            "\ue111", "\ud83d\udc8f",   //kiss
            "\ue306", "\ud83d\udc90",   //bouquet
            "\ue425", "\ud83d\udc91",   //couple with heart
            "\ue43d", "\ud83d\udc92",   //wedding
            "\ue207", "\ud83d\udd1e",   //no one under eighteen symbol
            "\ue24e", "\u00a9", //copyright
            "\ue24f", "\u00ae", //registered
            "\ue537", "\u2122", //trade mark symbol
            "\ue210", "#\u20e3",            //keycap #    
            "\ue21c", "1\u20e3",            //keycap 1
            "\ue21d", "2\u20e3",            //keycap 2
            "\ue21e", "3\u20e3",            //keycap 3
            "\ue21f", "4\u20e3",            //keycap 4
            "\ue220", "5\u20e3",            //keycap 5
            "\ue221", "6\u20e3",            //keycap 6
            "\ue222", "7\u20e3",            //keycap 7
            "\ue223", "8\u20e3",            //keycap 8
            "\ue224", "9\u20e3",            //keycap 9
            "\ue225", "0\u20e3",            //keycap 0

            "\ue20b", "\ud83d\udcf6",   //antenna with bars
            "\ue250", "\ud83d\udcf3",   //vibration mode
            "\ue251", "\ud83d\udcf4",   //mobile phone off
            "\ue120", "\ud83c\udf54",   //hamburger

            "\ue342", "\ud83c\udf59",   //rice ball
            "\ue046", "\ud83c\udf70",   //shortcake
            "\ue340", "\ud83c\udf5c",   //steaming bowl
            "\ue339", "\ud83c\udf5e",   //bread
            "\ue147", "\ud83c\udf73",   //cooking
            "\ue33a", "\ud83c\udf66",   //soft ice cream
            "\ue33b", "\ud83c\udf5f",   //french fries
            "\ue33c", "\ud83c\udf61",   //dango
            "\ue33d", "\ud83c\udf58",   //rice cracker
            "\ue33e", "\ud83c\udf5a",   //cooked rice
            "\ue33f", "\ud83c\udf5d",   //spaghetti
            "\ue341", "\ud83c\udf5b",   //curry and rice
            "\ue343", "\ud83c\udf62",   //oden
            "\ue344", "\ud83c\udf63",   //sushi
            "\ue34c", "\ud83c\udf71",   //bento box
            "\ue34d", "\ud83c\udf72",   //pot of food
            "\ue43f", "\ud83c\udf67",   //shaved ice
            "\ue043", "\ud83c\udf74",   //fork and knife
            "\ue045", "\u2615", //hot beverage
            "\ue044", "\ud83c\udf79",   //tropical drink
            "\ue047", "\ud83c\udf7a",   //beer mug
            "\ue338", "\ud83c\udf75",   //teacup without handle
            "\ue30c", "\ud83c\udf7b",   //clinking beer mugs
            "\ue236", "\u2934", //arrow pointing rightwards then curving upwards
            "\ue238", "\u2935", //arrow pointing rightwards then curving downwards
            "\ue237", "\u2196", //north west arrow
            "\ue239", "\u2199", //south west arrow
            "\u21d4", "\u2194", //left right arrow
            "\ue232", "\u2b06", //upwards black arrow
            "\ue233", "\u2b07", //downwards black arrow
            "\ue234", "\u27a1", //black rightwards arrow
            "\ue235", "\ud83d\udd19",   //back with leftwards arrow above
            "\ue23a", "\u25b6", //black right-pointing triangle
            "\ue23b", "\u25c0", //black left-pointing triangle
            "\ue23c", "\u23e9", //black right-pointing double triangle
            "\ue23d", "\u23ea", //black left-pointing double triangle
            "\u25b2", "\ud83d\udd3c",   //up-pointing small red triangle
            "\u25bc", "\ud83d\udd3d",   //down-pointing small red triangle
            "\ue332", "\u2b55", //heavy large circle
            "\ue333", "\u2716", //heavy multiplication x
            "\ue021", "\u2757", //heavy exclamation mark symbol
            "\ue020", "\u2753", //black question mark ornament
            "\ue336", "\u2754", //white question mark ornament
            "\ue337", "\u2755", //white exclamation mark ornament
            "\uff5e", "\u27b0", //curly loop
            "\ue211",               //double curly loop
            "\u27bf",
            "\ue022", "\u2764", //heavy black heart
            "\ue327", "\ud83d\udc9e",   //revolving hearts
            "\ue023", "\ud83d\udc94",   //broken heart
            "\ue328", "\ud83d\udc97",   //growing hearts
            "\ue329", "\ud83d\udc98",   //heart with arrow
            "\ue32a", "\ud83d\udc99",   //blue heart
            "\ue32b", "\ud83d\udc9a",   //green heart
            "\ue32c", "\ud83d\udc9b",   //yellow heart
            "\ue32d", "\ud83d\udc9c",   //purple heart
            "\ue437", "\ud83d\udc9d",   //heart with ribbon
            "\ue204", "\ud83d\udc9f",   //heart decoration
            "\ue20c", "\u2665", //black heart suit
            "\ue20e", "\u2660", //black spade suit
            "\ue20d", "\u2666", //black diamond suit
            "\ue20f", "\u2663", //black club suit
            "\ue30e", "\ud83d\udeac",   //smoking symbol
            "\ue208", "\ud83d\udead",   //no smoking symbol
            "\ue20a", "\u267f", //wheelchair symbol
            "\ue252", "\u26a0", //warning sign
            "\ue136", "\ud83d\udeb2",   //bicycle
            "\ue201", "\ud83d\udeb6",   //pedestrian
            "\ue138", "\ud83d\udeb9",   //mens symbol
            "\ue139", "\ud83d\udeba",   //womens symbol
            "\ue13f", "\ud83d\udec0",   //bath
            "\ue151", "\ud83d\udebb",   //restroom
            "\ue140", "\ud83d\udebd",   //toilet
            "\ue309", "\ud83d\udebe",   //wc sign
            "\ue13a", "\ud83d\udebc",   //baby symbol
            "\ue214", "\ud83c\udd92",   //squared cool
            "\ue229", "\ud83c\udd94",   //squared id
            "\ue212", "\ud83c\udd95",   //squared new
            "\ue24d", "\ud83c\udd97",   //squared ok
            "\ue213", "\ud83c\udd99",   //squared up with exclamation mark
            "\ue12e", "\ud83c\udd9a",   //squared vs
            "\ue203", "\ud83c\ude01",   //squared katakana koko
            "\ue228", "\ud83c\ude02",   //squared katakana sa
            "\ue22b", "\ud83c\ude33",   //squared cjk unified ideograph-7a7a
            "\ue22a", "\ud83c\ude35",   //squared cjk unified ideograph-6e80
            "\ue215", "\ud83c\ude36",   //squared cjk unified ideograph-6709
            "\ue216", "\ud83c\ude1a",   //squared cjk unified ideograph-7121
            "\ue217", "\ud83c\ude37",   //squared cjk unified ideograph-6708
            "\ue218", "\ud83c\ude38",   //squared cjk unified ideograph-7533
            "\ue227", "\ud83c\ude39",   //squared cjk unified ideograph-5272
            "\ue22c", "\ud83c\ude2f",   //squared cjk unified ideograph-6307
            "\ue22d", "\ud83c\ude3a",   //squared cjk unified ideograph-55b6
            "\ue315", "\u3299", //circled ideograph secret
            "\ue30d", "\u3297", //circled ideograph congratulation
            "\ue226", "\ud83c\ude50",   //circled ideograph advantage
            "\ue10f", "\ud83d\udca1",   //electric light bulb
            "\ue334", "\ud83d\udca2",   //anger symbol
            "\ue311", "\ud83d\udca3",   //bomb
            "\ue13c", "\ud83d\udca4",   //sleeping symbol
            "\ue331", "\ud83d\udca7",   //droplet
            "\ue330", "\ud83d\udca8",   //dash symbol
            "\ue05a", "\ud83d\udca9",   //pile of poo
            "\ue14c", "\ud83d\udcaa",   //flexed biceps
            "\ue32e", "\u2747", //sparkle
            "\ue205", "\u2734", //eight pointed black star
            "\ue206", "\u2733", //eight spoked asterisk
            "\ue219", "\ud83d\udd34",   //large red circle
            "\ue21a", "\u25fc", //black medium square
            "\ue21b", "\ud83d\udd39",   //small blue diamond
            "\ue32f", "\u2b50", //white medium star
            "\ue141", "\ud83d\udd0a",   //speaker with three sound waves
            "\ue114", "\ud83d\udd0e",   //right-pointing magnifying glass
            "\ue144", "\ud83d\udd10",   //closed lock with key
            "\ue145", "\ud83d\udd13",   //open lock
            "\ue03f", "\ud83d\udd11",   //key
            "\ue325", "\ud83d\udd14",   //bell
            "\ue24c", "\ud83d\udd1d",   //top with upwards arrow above
            "\ue010", "\u270a", //raised fist
            "\ue011", "\u270c", //victory hand
            "\ue00d", "\ud83d\udc4a",   //fisted hand sign
            "\ue00e", "\ud83d\udc4d",   //thumbs up sign
            "\ue00f", "\u261d", //white up pointing index
            "\ue22e", "\ud83d\udc46",   //white up pointing backhand index
            "\ue22f", "\ud83d\udc47",   //white down pointing backhand index
            "\ue230", "\ud83d\udc48",   //white left pointing backhand index
            "\ue231", "\ud83d\udc49",   //white right pointing backhand index
            "\ue41e", "\ud83d\udc4b",   //waving hand sign
            "\ue41f", "\ud83d\udc4f",   //clapping hands sign
            "\ue420", "\ud83d\udc4c",   //ok hand sign
            "\ue421", "\ud83d\udc4e",   //thumbs down sign
            "\ue422", "\ud83d\udc50",   //open hands sign
    };

    public static String softbank2unified(String emoji) {
        // The table is read as consecutive pairs: even index is the source and the following odd
        // index is its replacement. The integer division means a table with an odd number of
        // entries silently drops its last string. It also means an entry added or removed without
        // its partner shifts every later pair. Sources would then become targets and the mapping
        // would go wrong from that point on. The "double curly loop" entry is split over two lines
        // but still counts as one pair. Pairs are applied one after another in table order, each
        // over the whole current string. With n pairs and a text of length m, this costs about n
        // times m character checks.
        for (int i = 0; i < softbank_to_unified.length / 2; i++) {
            emoji = emoji.replace(softbank_to_unified[i * 2], softbank_to_unified[i * 2 + 1]);
        }
        // When nothing matched, the result has the same content as the input.
        return emoji;
    }
}

/*
 * Folds alternative spellings of the same word onto one chosen form so that two pieces of text can
 * be compared without regard to which spelling each uses. A fixed table of space-separated pairs
 * is read once, while the class initializes, into a read-only map from each pair's second word to
 * its first. canonicalWord looks one token up in that map and also handles a trailing
 * apostrophe-s. sameWord compares two tokens by their canonical forms, and canonicalText applies
 * canonicalWord to each space-separated token of a string. Nothing changes after initialization.
 */
package com.jaltavik.english11000;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members; the table is built once and then only read.
 */
final class SpeechSpellingEquivalence {
    /**
     * Each entry must hold exactly two words split by one space. The first word is what lookups
     * return and the second is the alias that gets replaced. No stemming is done, so every
     * inflected form needs its own entry: "colours" maps to "colors" only because that pair is
     * listed, not because "colour" is. Two entries may share a first word, as the vaporize rows
     * do, which gives one canonical form two aliases.
     */
    private static final String[] PAIRS = {
            "judgment judgement", "judgments judgements", "judgmental judgemental",
            "judgmentally judgementally",
            "color colour", "colors colours", "colored coloured", "coloring colouring",
            "colorful colourful", "colorless colourless", "colorfully colourfully",
            "discolor discolour", "discolored discoloured", "discoloration discolouration",
            "favorite favourite", "favorites favourites", "favor favour", "favors favours",
            "favored favoured", "favoring favouring", "favorable favourable",
            "unfavorable unfavourable",
            "flavor flavour", "flavors flavours", "flavored flavoured", "flavoring flavouring",
            "flavorful flavourful",
            "honor honour", "honors honours", "honored honoured", "honoring honouring",
            "honorable honourable", "dishonor dishonour",
            "humor humour", "humors humours", "humored humoured", "humoring humouring",
            "labor labour", "labors labours", "labored laboured", "laboring labouring",
            "laborer labourer", "laborers labourers",
            "neighbor neighbour", "neighbors neighbours", "neighborhood neighbourhood",
            "neighborhoods neighbourhoods", "neighboring neighbouring",
            "behavior behaviour", "behaviors behaviours", "behavioral behavioural",
            "harbor harbour", "harbors harbours", "harbored harboured", "harboring harbouring",
            "odor odour", "odors odours",
            "rumor rumour", "rumors rumours", "rumored rumoured", "rumoring rumouring",
            "vapor vapour", "vapors vapours",
            "savior saviour", "saviors saviours", "splendor splendour",
            "endeavor endeavour", "endeavors endeavours", "endeavored endeavoured",
            "endeavoring endeavouring",
            "glamor glamour", "glamors glamours",
            "armor armour", "armored armoured", "armoring armouring",
            "parlor parlour", "parlors parlours",
            "mold mould", "molds moulds", "molded moulded", "molding moulding", "moldy mouldy",
            "gray grey", "grays greys", "grayer greyer", "grayest greyest",
            "center centre", "centers centres", "centered centred", "centering centring",
            "theater theatre", "theaters theatres", "fiber fibre", "fibers fibres",
            "liter litre", "liters litres", "meter metre", "meters metres",
            "kilometer kilometre", "kilometers kilometres",
            "centimeter centimetre", "centimeters centimetres",
            "millimeter millimetre", "millimeters millimetres",
            "specter spectre", "specters spectres",
            "defense defence", "defenses defences", "offense offence", "offenses offences",
            "pretense pretence", "pretenses pretences",
            "license licence", "licenses licences",
            "practice practise", "practices practises", "practiced practised",
            "practicing practising",
            "catalog catalogue", "catalogs catalogues", "cataloged catalogued",
            "cataloging cataloguing",
            "dialog dialogue", "dialogs dialogues", "analog analogue", "analogs analogues",
            "program programme", "programs programmes",
            "tire tyre", "tires tyres", "plow plough", "plows ploughs",
            "plowed ploughed", "plowing ploughing", "pajamas pyjamas",
            "donut doughnut", "donuts doughnuts", "jewelry jewellery",
            "acknowledgment acknowledgement", "acknowledgments acknowledgements",
            "aging ageing", "ax axe", "cozy cosy", "cozier cosier", "coziest cosiest",
            "coziness cosiness",
            "curb kerb", "curbs kerbs", "skeptic sceptic", "skeptics sceptics",
            "skeptical sceptical", "skepticism scepticism",
            "sulfur sulphur", "sulfate sulphate", "sulfates sulphates",
            "omelet omelette", "omelets omelettes", "whiskey whisky", "whiskeys whiskies",
            "mustache moustache", "mustaches moustaches", "woolen woollen",
            "traveling travelling", "traveled travelled", "traveler traveller",
            "travelers travellers",
            "canceling cancelling", "canceled cancelled", "canceler canceller",
            "labeling labelling", "labeled labelled", "labeler labeller",
            "modeling modelling", "modeled modelled", "modeler modeller",
            "fueling fuelling", "fueled fuelled",
            "funneling funnelling", "funneled funnelled",
            "leveling levelling", "leveled levelled",
            "signaling signalling", "signaled signalled",
            "dialing dialling", "dialed dialled",
            "channeling channelling", "channeled channelled",
            "counseling counselling", "counseled counselled",
            "counselor counsellor", "counselors counsellors",
            "jeweler jeweller", "jewelers jewellers",
            "marvelous marvellous", "marvelously marvellously",
            "quarreled quarrelled", "quarreling quarrelling",
            "tunneled tunnelled", "tunneling tunnelling",
            "enrollment enrolment", "enroll enrol", "enrolls enrols",
            "fulfill fulfil", "fulfills fulfils", "fulfillment fulfilment",
            "skillful skilful", "skillfully skilfully", "willful wilful",
            "willfully wilfully", "installment instalment", "installments instalments",
            "distill distil", "distills distils", "appall appal", "appalls appals",
            "analyze analyse", "analyzed analysed", "analyzing analysing",
            "paralyze paralyse", "paralyzes paralyses", "paralyzed paralysed",
            "paralyzing paralysing", "catalyze catalyse", "catalyzed catalysed",
            "catalyzing catalysing", "realize realise", "realizes realises",
            "realized realised", "realizing realising",
            "recognize recognise", "recognizes recognises", "recognized recognised",
            "recognizing recognising", "organize organise", "organizes organises",
            "organized organised", "organizing organising", "apologize apologise",
            "apologizes apologises", "apologized apologised", "apologizing apologising",
            "specialize specialise", "specializes specialises", "specialized specialised",
            "specializing specialising", "standardize standardise", "standardizes standardises",
            "standardized standardised", "standardizing standardising",
            "normalize normalise", "normalizes normalises", "normalized normalised",
            "normalizing normalising", "modernize modernise", "modernizes modernises",
            "modernized modernised", "modernizing modernising",
            "prioritize prioritise", "prioritizes prioritises", "prioritized prioritised",
            "prioritizing prioritising",
            "emphasize emphasise", "emphasizes emphasises", "emphasized emphasised",
            "emphasizing emphasising",
            "criticize criticise", "criticizes criticises", "criticized criticised",
            "criticizing criticising", "memorize memorise", "memorizes memorises",
            "memorized memorised", "memorizing memorising", "visualize visualise",
            "visualizes visualises", "visualized visualised", "visualizing visualising",
            "finalize finalise", "finalizes finalises", "finalized finalised",
            "finalizing finalising", "summarize summarise", "summarizes summarises",
            "summarized summarised", "summarizing summarising",
            "minimize minimise", "minimizes minimises", "minimized minimised",
            "minimizing minimising", "maximize maximise", "maximizes maximises",
            "maximized maximised", "maximizing maximising",
            "optimize optimise", "optimizes optimises", "optimized optimised",
            "optimizing optimising", "customize customise", "customizes customises",
            "customized customised", "customizing customising",
            "authorize authorise", "authorizes authorises", "authorized authorised",
            "authorizing authorising",
            "legalize legalise", "legalizes legalises", "legalized legalised",
            "legalizing legalising", "socialize socialise", "socializes socialises",
            "socialized socialised", "socializing socialising",
            "civilize civilise", "civilizes civilises", "civilized civilised",
            "civilizing civilising", "centralize centralise", "centralizes centralises",
            "centralized centralised", "centralizing centralising",
            "localize localise", "localizes localises", "localized localised",
            "localizing localising", "globalize globalise", "globalizes globalises",
            "globalized globalised", "globalizing globalising",
            "personalize personalise", "personalizes personalises", "personalized personalised",
            "personalizing personalising", "characterize characterise",
            "characterizes characterises", "characterized characterised",
            "characterizing characterising", "categorize categorise",
            "categorizes categorises", "categorized categorised",
            "categorizing categorising", "economize economise", "economizes economises",
            "economized economised", "economizing economising",
            "stabilize stabilise", "stabilizes stabilises", "stabilized stabilised",
            "stabilizing stabilising", "popularize popularise", "popularizes popularises",
            "popularized popularised", "popularizing popularising",
            "generalize generalise", "generalizes generalises", "generalized generalised",
            "generalizing generalising", "idealize idealise", "idealizes idealises",
            "idealized idealised", "idealizing idealising",
            "industrialize industrialise", "industrializes industrialises",
            "industrialized industrialised", "industrializing industrialising",
            "commercialize commercialise", "commercializes commercialises",
            "commercialized commercialised", "commercializing commercialising",
            "utilize utilise", "utilizes utilises", "utilized utilised", "utilizing utilising",
            "symbolize symbolise", "symbolizes symbolises", "symbolized symbolised",
            "symbolizing symbolising", "synchronize synchronise", "synchronizes synchronises",
            "synchronized synchronised", "synchronizing synchronising",
            "harmonize harmonise", "harmonizes harmonises", "harmonized harmonised",
            "harmonizing harmonising", "familiarize familiarise", "familiarizes familiarises",
            "familiarized familiarised", "familiarizing familiarising",
            "mobilize mobilise", "mobilizes mobilises", "mobilized mobilised",
            "mobilizing mobilising", "immobilize immobilise", "immobilizes immobilises",
            "immobilized immobilised", "immobilizing immobilising",
            "hospitalize hospitalise", "hospitalizes hospitalises", "hospitalized hospitalised",
            "hospitalizing hospitalising", "capitalize capitalise", "capitalizes capitalises",
            "capitalized capitalised", "capitalizing capitalising",
            "sensitize sensitise", "sensitizes sensitises", "sensitized sensitised",
            "sensitizing sensitising", "sterilize sterilise", "sterilizes sterilises",
            "sterilized sterilised", "sterilizing sterilising",
            "formalize formalise", "formalizes formalises", "formalized formalised",
            "formalizing formalising", "materialize materialise", "materializes materialises",
            "materialized materialised", "materializing materialising",
            "neutralize neutralise", "neutralizes neutralises", "neutralized neutralised",
            "neutralizing neutralising", "rationalize rationalise", "rationalizes rationalises",
            "rationalized rationalised", "rationalizing rationalising",
            "publicize publicise", "publicizes publicises", "publicized publicised",
            "publicizing publicising", "digitize digitise", "digitizes digitises",
            "digitized digitised", "digitizing digitising", "atomize atomise",
            "atomizes atomises", "atomized atomised", "atomizing atomising",
            "polarize polarise", "polarizes polarises", "polarized polarised",
            "polarizing polarising", "energize energise", "energizes energises",
            "energized energised", "energizing energising", "dramatize dramatise",
            "dramatizes dramatises", "dramatized dramatised", "dramatizing dramatising",
            "terrorize terrorise", "terrorizes terrorises", "terrorized terrorised",
            "terrorizing terrorising", "colonize colonise", "colonizes colonises",
            "colonized colonised", "colonizing colonising", "reorganize reorganise",
            "reorganizes reorganises", "reorganized reorganised", "reorganizing reorganising",
            "equalize equalise", "equalizes equalises", "equalized equalised",
            "equalizing equalising", "fertilize fertilise", "fertilizes fertilises",
            "fertilized fertilised", "fertilizing fertilising", "immunize immunise",
            "immunizes immunises", "immunized immunised", "immunizing immunising",
            "hypnotize hypnotise", "hypnotizes hypnotises", "hypnotized hypnotised",
            "hypnotizing hypnotising", "mechanize mechanise", "mechanizes mechanises",
            "mechanized mechanised", "mechanizing mechanising",
            "revolutionize revolutionise", "revolutionizes revolutionises",
            "revolutionized revolutionised", "revolutionizing revolutionising",
            "theorize theorise", "theorizes theorises", "theorized theorised",
            "theorizing theorising", "itemize itemise", "itemizes itemises",
            "itemized itemised", "itemizing itemising", "jeopardize jeopardise",
            "jeopardizes jeopardises", "jeopardized jeopardised", "jeopardizing jeopardising",
            "scrutinize scrutinise", "scrutinizes scrutinises", "scrutinized scrutinised",
            "scrutinizing scrutinising", "patronize patronise", "patronizes patronises",
            "patronized patronised", "patronizing patronising", "penalize penalise",
            "penalizes penalises", "penalized penalised", "penalizing penalising",
            "plagiarize plagiarise", "plagiarizes plagiarises", "plagiarized plagiarised",
            "plagiarizing plagiarising", "randomize randomise", "randomizes randomises",
            "randomized randomised", "randomizing randomising", "regularize regularise",
            "regularizes regularises", "regularized regularised", "regularizing regularising",
            "victimize victimise", "victimizes victimises", "victimized victimised",
            "victimizing victimising", "humanize humanise", "humanizes humanises",
            "humanized humanised", "humanizing humanising", "dehumanize dehumanise",
            "dehumanizes dehumanises", "dehumanized dehumanised", "dehumanizing dehumanising",
            "computerize computerise", "computerizes computerises", "computerized computerised",
            "computerizing computerising", "quantize quantise", "quantizes quantises",
            "quantized quantised", "quantizing quantising",
            "organization organisation", "organizations organisations",
            "specialization specialisation", "specializations specialisations",
            "standardization standardisation", "standardizations standardisations",
            "normalization normalisation", "normalizations normalisations",
            "modernization modernisation", "modernizations modernisations",
            "prioritization prioritisation", "prioritizations prioritisations",
            "visualization visualisation", "visualizations visualisations",
            "minimization minimisation", "minimizations minimisations",
            "maximization maximisation", "maximizations maximisations",
            "optimization optimisation", "optimizations optimisations",
            "customization customisation", "customizations customisations",
            "authorization authorisation", "authorizations authorisations",
            "legalization legalisation", "legalizations legalisations",
            "socialization socialisation", "socializations socialisations",
            "civilization civilisation", "civilizations civilisations",
            "centralization centralisation", "centralizations centralisations",
            "localization localisation", "localizations localisations",
            "globalization globalisation", "globalizations globalisations",
            "personalization personalisation", "personalizations personalisations",
            "categorization categorisation", "categorizations categorisations",
            "stabilization stabilisation", "stabilizations stabilisations",
            "industrialization industrialisation", "industrializations industrialisations",
            "commercialization commercialisation", "commercializations commercialisations",
            "utilization utilisation", "utilizations utilisations",
            "synchronization synchronisation", "synchronizations synchronisations",
            "harmonization harmonisation", "harmonizations harmonisations",
            "mobilization mobilisation", "mobilizations mobilisations",
            "immobilization immobilisation", "immobilizations immobilisations",
            "hospitalization hospitalisation", "hospitalizations hospitalisations",
            "capitalization capitalisation", "capitalizations capitalisations",
            "sterilization sterilisation", "sterilizations sterilisations",
            "formalization formalisation", "formalizations formalisations",
            "neutralization neutralisation", "neutralizations neutralisations",
            "rationalization rationalisation", "rationalizations rationalisations",
            "digitization digitisation", "digitizations digitisations",
            "polarization polarisation", "polarizations polarisations",
            "colonization colonisation", "colonizations colonisations",
            "reorganization reorganisation", "reorganizations reorganisations",
            "fertilization fertilisation", "fertilizations fertilisations",
            "immunization immunisation", "immunizations immunisations",
            "mechanization mechanisation", "mechanizations mechanisations",
            "computerization computerisation", "computerizations computerisations",
            "defenseless defenceless", "maneuver manoeuvre", "maneuvers manoeuvres",
            "maneuvered manoeuvred", "maneuvering manoeuvring", "sizable sizeable",
            "likable likeable", "livable liveable", "movable moveable",
            "unrecognizable unrecognisable", "recognizable recognisable",
            "unrealized unrealised", "unorganized unorganised",
            "vaporize vaporise", "vaporize vapourise", "vaporized vaporised",
            "vaporized vapourised", "vaporizing vaporising", "vaporizing vapourising",
            "tranquilize tranquillise", "tranquilized tranquillised",
            "tranquilizing tranquillising", "tranquilizer tranquilliser",
            "tranquilizers tranquillisers", "crystallize crystallise",
            "crystallized crystallised", "crystallizing crystallising"
    };
    // Maps the second spelling of each pair to the first.
    private static final Map<String, String> ALIASES;

    static {
        // Filled in a local map first; the ALIASES field is assigned only after the loop has
        // loaded every pair.
        Map<String, String> map = new HashMap<>();
        for (String pair : PAIRS) {
            // A single-space split of a well-formed entry gives exactly two elements. An entry
            // without a space would make words[1] throw during class initialization, so the class
            // would fail to load. Words past the second would be ignored.
            String[] words = pair.split(" ");
            // The key is the alias and the value is the canonical word. If one alias were listed
            // twice, put would keep the later pair's value, so the order in PAIRS would settle the
            // clash.
            map.put(words[1], words[0]);
        }
        // Wrapped so that any attempt to change the table through ALIASES throws
        // UnsupportedOperationException; the mutable map is referenced nowhere else.
        ALIASES = Collections.unmodifiableMap(map);
    }

    /**
     * Never instantiated; callers use the static methods directly.
     */
    private SpeechSpellingEquivalence() {}

    /**
     * Returns the canonical spelling of one token, or the token itself when it is not an alias.
     * Matching is exact and case-sensitive: "colour" gives "color", but "Colour" and "colour,"
     * come back unchanged because neither is a key. The word must not be null, because the
     * possessive check calls endsWith on it. A first word such as "color" is never a key, so it
     * also falls through and is returned as is.
     */
    static String canonicalWord(String word) {
        String direct = ALIASES.get(word);
        if (direct != null) return direct;
        // Only the exact suffix apostrophe-s is recognized, so a plural possessive like "colours'"
        // is left alone. Example: "neighbour's" is not a key, its root "neighbour" maps to
        // "neighbor", and the result is "neighbor's".
        if (word.endsWith("'s")) {
            // Strips exactly the last two characters, the apostrophe and the s, to get the root
            // that is looked up.
            String root = ALIASES.get(word.substring(0, word.length() - 2));
            // The suffix is put back onto the canonical root so that the result keeps its
            // possessive form.
            if (root != null) return root + "'s";
        }
        // Unknown words, canonical first words and possessives of unknown roots all reach this
        // line and are returned unchanged.
        return word;
    }

    /**
     * True when both tokens fold to the same canonical form. For example, "analysed" and
     * "analyzed" both give "analyzed", and the two different aliases "vaporised" and "vapourised"
     * also match each other through "vaporized". Neither argument may be null.
     */
    static boolean sameWord(String first, String second) {
        return canonicalWord(first).equals(canonicalWord(second));
    }

    /**
     * Canonicalizes a line of text token by token. It splits only on the plain space character, so
     * a tab or attached punctuation stays inside a token, and that token then usually fails the
     * lookup. Null and empty input both give an empty string.
     */
    static String canonicalText(String value) {
        if (value == null || value.isEmpty()) return "";
        StringBuilder builder = new StringBuilder();
        // String.split drops trailing empty strings, so trailing spaces vanish, while a leading
        // space yields an empty first token.
        for (String word : value.split(" ")) {
            // The separator is added only once the builder holds text, so an empty leading token
            // adds nothing and leading spaces are dropped. An empty token between two words still
            // gets its space. Example: " the  colour " splits into "", "the", "", "colour" and
            // comes out as "the  color", with the double space kept.
            if (builder.length() > 0) builder.append(' ');
            builder.append(canonicalWord(word));
        }
        return builder.toString();
    }
}
